/*
 * Button whose background is a resource image recoloured by selection state: orange when
 * unselected, gray with a disabled overlay when selected.
 */
package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class VolumeBarButton extends AppCompatButton
{
    final Context context;
    public VolumeBarButton(Context context_param) {
        super(context_param);

        context = context_param;
    }

    public VolumeBarButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Draws the image through a SRC_IN colour filter onto a new ARGB_8888 bitmap of the same size,
     * so every non-transparent pixel takes the given colour while its alpha is kept. With
     * ifSetDisableIco the add_sounds_button_disable image is drawn on top at the origin. Returns
     * null when the resource cannot be decoded as a bitmap.
     */
    public Bitmap overwriteColor(int resID, int colorID, boolean ifSetDisableIco) {
        Bitmap src = BitmapFactory.decodeResource(getResources(), resID);
        Bitmap ret = null;
        if (src != null) {
            Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(getResources().getColor(colorID), PorterDuff.Mode.SRC_IN);
            paint.setColorFilter(filter);
            canvas.drawBitmap(src, 0, 0, paint);

            if (ifSetDisableIco) {
                Bitmap srcDisable= BitmapFactory.decodeResource(getResources(), R.drawable.add_sounds_button_disable);
                if (srcDisable != null) {
                    Paint paintDisable = new Paint();
                    canvas.drawBitmap(srcDisable, 0, 0, paintDisable);
                }
            }

            ret = output;
        }

        return ret;
    }

    @Override
    public void setBackgroundResource(int resID) {
        // isSelected is read at call time, so set the selection before the background; the tint
        // does not follow later selection changes.
        setBackgroundDrawable(
                !isSelected()? new BitmapDrawable(getResources(), overwriteColor(resID, R.color.orange_buttons, false))
                        : new BitmapDrawable(getResources(), overwriteColor(resID, R.color.gray_buttons, true)));
    }

}

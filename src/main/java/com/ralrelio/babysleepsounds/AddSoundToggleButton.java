/*
 * A toggle button that, while unchecked, swaps any background resource set on it for one bitmap:
 * the drawable named "add_sounds_circle" with the requested image drawn over it. While checked, it
 * shows the requested resource as is. setBackgroundResource picks between the two cases, and
 * mergeImages decodes and composes the bitmaps.
 */
package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatToggleButton;

public class AddSoundToggleButton extends AppCompatToggleButton
{
    /**
     * Kept so setBackgroundResource can find this app's package name when it looks up the circle
     * drawable by name.
     */
    final Context context;

    public AddSoundToggleButton(Context context)
    {
        super(context);
        this.context = context;
    }

    public AddSoundToggleButton(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of the decoded image, or the size of the background
     * when the image resource does not decode. Both sources are drawn at the top-left corner, so a
     * larger background is clipped on its right and bottom edges.
     */
    public Bitmap mergeImages(int imageId, int backgroundId)
    {
        Bitmap image = BitmapFactory.decodeResource(getResources(), imageId);
        Bitmap background = BitmapFactory.decodeResource(getResources(), backgroundId);

        int width, height;
        if (image != null)
        {
            width = image.getWidth();
            height = image.getHeight();
        } else
        {
            width = background.getWidth();
            height = background.getHeight();
        }

        Bitmap comboImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(comboImage);
        try
        {
            // The background is drawn first and the image over it, so the image stays whole.
            // Each source is recycled once drawn.
            if (background != null)
            {
                canvas.drawBitmap(background, 0f, 0f, null);
                background.recycle();
            }

            if (image != null)
            {
                canvas.drawBitmap(image, 0f, 0f, null);
                image.recycle();
            }
        } catch (Exception e)
        {
        }

        return comboImage;
    }

    @Override
    public void setBackgroundResource(int resid)
    {
        // Only the unchecked state gets the composite with the circle; the checked state shows the
        // plain resource.
        if (isChecked() == false)
        {
            // The circle is looked up by name in this app's package on every call, not held as a
            // field.
            int defResid = getResources().getIdentifier("add_sounds_circle", "drawable", context.getPackageName());
            setBackgroundDrawable(new BitmapDrawable(getResources(), mergeImages(resid, defResid)));
        } else
            super.setBackgroundResource(resid);
    }
}

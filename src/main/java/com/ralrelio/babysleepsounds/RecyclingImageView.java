package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that tells a RecyclingBitmapDrawable when it is shown and when it is replaced (by
 * another drawable or null), so the bitmap is recycled as soon as nothing shows it.
 */
public class RecyclingImageView extends AppCompatImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previous = getDrawable();
        super.setImageDrawable(drawable);
        if (previous == drawable) return;
        if (drawable instanceof RecyclingBitmapDrawable) ((RecyclingBitmapDrawable) drawable).setIsDisplayed(true);
        if (previous instanceof RecyclingBitmapDrawable) ((RecyclingBitmapDrawable) previous).setIsDisplayed(false);
    }
}

package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.util.AttributeSet;

/** The full-screen background image: scaled to cover the whole view (centre crop). */
public class CustomImageView extends RecyclingImageView {
    public CustomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}

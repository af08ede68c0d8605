package com.ralrelio.babysleepsounds;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the RecyclingImageViews showing it and recycles its bitmap once it
 * was shown and no view shows it any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int displayCount = 0;
    private boolean hasBeenDisplayed = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /** Called by RecyclingImageView when it starts (true) or stops (false) showing this drawable. */
    public synchronized void setIsDisplayed(boolean isDisplayed) {
        if (isDisplayed) {
            displayCount++;
            hasBeenDisplayed = true;
        } else if (displayCount > 0) {
            displayCount--;
        }
        if (hasBeenDisplayed && displayCount == 0) {
            Bitmap bitmap = getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }
}

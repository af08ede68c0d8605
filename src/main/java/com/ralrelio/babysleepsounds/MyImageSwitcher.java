package com.ralrelio.babysleepsounds;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The photo view of ImagesActivity: an ImageSwitcher put as first child of R.id.container. A new
 * image slides in (next: from the right, previous: from the left, or appears at once) and then
 * zooms in slowly. Replaced images are dropped and their bitmaps recycled. A tap toggles the
 * activity's controls.
 */
public class MyImageSwitcher extends ImageSwitcher {
    private static final long SLIDE_MILLIS = 500;
    private static final long ZOOM_MILLIS = 20000;
    private static final float ZOOM_TO = 1.1f;

    private Animation zoomAnimation = null;

    /** {@code context} is the ImagesActivity whose R.id.container gets this view. */
    public MyImageSwitcher(final Context context) {
        super(context);
        setFactory(new ViewFactory() {
            @Override
            public View makeView() {
                ImageView view = new ImageView(context);
                view.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return view;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof ImagesActivity) {
                    ((ImagesActivity) context).showHideComponents();
                }
            }
        });
        if (context instanceof Activity) {
            ViewGroup container = ((Activity) context).findViewById(R.id.container);
            if (container != null) {
                container.addView(this, 0, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setScaleType(scaleType);
        }
    }

    private static Animation slide(float fromX, float toX) {
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        slide.setDuration(SLIDE_MILLIS);
        return slide;
    }

    /**
     * Shows {@code drawable} (may be null or hold no bitmap). {@code direction}: 0 = no slide,
     * 1 = next (slides in from the right), 2 = previous (slides in from the left).
     */
    public void setActualImage(RecyclingBitmapDrawable drawable, char direction) {
        // the child that is not shown, found from getDisplayedChild() like getCurrentView() is
        final ImageView previous = (ImageView) getCurrentView();
        ImageView next = (ImageView) getChildAt(getDisplayedChild() == 0 ? 1 : 0);
        next.clearAnimation();
        dropImage(next);

        AnimationSet in = new AnimationSet(false);
        in.setFillAfter(true);
        Animation out = null;
        if (direction == 1 || direction == 2) {
            float from = direction == 1 ? 1f : -1f;
            in.addAnimation(slide(from, 0f));
            out = slide(0f, -from);
        }
        Animation zoom = new ScaleAnimation(1f, ZOOM_TO, 1f, ZOOM_TO,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoom.setDuration(ZOOM_MILLIS);
        in.addAnimation(zoom);
        setInAnimation(in);
        setOutAnimation(out);

        next.setImageDrawable(drawable);
        showNext();
        zoomAnimation = in;

        // the previous image goes once it is no longer on screen
        final Drawable old = previous.getDrawable();
        Runnable drop = new Runnable() {
            @Override
            public void run() {
                if (previous != getCurrentView() && previous.getDrawable() == old) {
                    previous.clearAnimation();
                    dropImage(previous);
                }
            }
        };
        if (out == null) {
            drop.run();
        } else {
            postDelayed(drop, SLIDE_MILLIS + 50);
        }
    }

    /** True while the slow zoom of the current image runs. */
    public boolean isZoomingAnimationInProgress() {
        return zoomAnimation != null && !zoomAnimation.hasEnded();
    }

    /** Clears both image views and recycles their bitmaps. */
    public void releaseImages() {
        zoomAnimation = null;
        for (int i = 0; i < getChildCount(); i++) {
            ImageView view = (ImageView) getChildAt(i);
            view.clearAnimation();
            dropImage(view);
        }
    }

    /** Takes the image off the view and recycles the bitmap of a RecyclingBitmapDrawable. */
    private static void dropImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        view.setImageDrawable(null);
        if (drawable instanceof RecyclingBitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}

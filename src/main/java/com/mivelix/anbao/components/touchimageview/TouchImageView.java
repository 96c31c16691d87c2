/*
 * Shows a drawable through two matrices. The base matrix fits the image centred in the view, and
 * resetZoom rebuilds it whenever the drawable or the view size changes. The zoom matrix holds
 * pinch, drag and double-tap changes in view coordinates. Every change ends in applyMatrix, which
 * first pushes the image back inside the view and then draws base followed by zoom. getZoom reads
 * only the zoom matrix, so 1 means fitted, and canScrollHorizontally reports the mapped bounds to
 * a parent pager.
 */
package com.mivelix.anbao.components.touchimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for full-screen pictures: the image starts fitted to the view, pinch zooms it
 * (1x to 4x), a double tap toggles 2x and back, and a zoomed image can be dragged. While the
 * image can still move sideways it keeps horizontal drags from a parent ViewPager.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * Fits the intrinsic image into the view; it stays identity until the view has a width.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Holds only a uniform scale plus a translation, since every change is a postScale with equal
     * factors or a postTranslate.
     */
    private final Matrix mZoomMatrix = new Matrix();
    /**
     * Reused on every draw to hold base followed by zoom.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getZoom();
                // Clamps the step so the zoom afterwards stays within 1..MAX_SCALE: at zoom 3 a
                // pinch factor of 1.5 becomes 4/3, giving 4; at zoom 1 a factor of 0.8 becomes 1,
                // so the image never shrinks below the fit.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are how far the content should scroll since the last event, the
                // opposite of the finger's movement, so the negated values make the image follow
                // the finger; applyMatrix then stops it at the edges.
                mZoomMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 returns to the fitted view; at 1 it zooms to 2x around the
                // tapped point.
                if (getZoom() > 1f) {
                    mZoomMatrix.reset();
                } else {
                    mZoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can call this (android:src) before the fields exist.
        if (mZoomMatrix != null) {
            // A new image always starts fitted and unzoomed.
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, and before the first layout getWidth() is 0, so
        // resetZoom left the base matrix as identity; here it gets real values.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, but the gesture detector is skipped during a pinch
        // so two fingers do not also drag or count as taps. Returning true keeps the rest of the
        // gesture coming to this view.
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // At the fitted size the parent gets every horizontal swipe.
        if (getZoom() <= 1f || !imageRect()) {
            return false;
        }
        // A negative direction asks whether content lies beyond the left edge. The half-pixel
        // margin absorbs float error after applyMatrix has snapped an edge to exactly 0 or the
        // width.
        return direction < 0 ? mRect.left < -0.5f : mRect.right > getWidth() + 0.5f;
    }

    /**
     * Fits the drawable into the view (centred, aspect kept) and drops any zoom.
     */
    private void resetZoom() {
        Drawable d = getDrawable();
        mBaseMatrix.reset();
        mZoomMatrix.reset();
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // CENTER scales uniformly so the whole image fits: a 1000x500 image in a 400x800 view
            // is scaled by 0.4 to 400x200 and moved down 300.
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private float getZoom() {
        float[] values = new float[9];
        mZoomMatrix.getValues(values);
        // X and Y scales are equal here, so one value is the zoom relative to the fitted size.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the image inside the view: centred on an axis where it is smaller than the view,
     * otherwise with no gap at the edges.
     */
    private void applyMatrix() {
        if (imageRect()) {
            float dx = fit(mRect.left, mRect.right, getWidth());
            float dy = fit(mRect.top, mRect.bottom, getHeight());
            // The correction goes into the zoom matrix so later gestures start from the corrected
            // position.
            mZoomMatrix.postTranslate(dx, dy);
        }
        mDrawMatrix.set(mBaseMatrix);
        // postConcat applies the zoom after the fit, so zoom and drag work in view pixels.
        mDrawMatrix.postConcat(mZoomMatrix);
        setImageMatrix(mDrawMatrix);
    }

    private static float fit(float start, float end, int size) {
        if (end - start <= size) {
            // When the image is no larger than the view it is centred: start 20, end 120 and size
            // 200 give 30, moving it to 50..150.
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            // A larger image with a gap on the left has its left edge moved to 0.
            return -start;
        }
        // A gap on the right is closed: with start -150, end 150 and size 200 the result is 50,
        // which moves the right edge to 200. Otherwise there is no shift.
        return end < size ? size - end : 0;
    }

    /**
     * Sets mRect to the image's current bounds in view coordinates; false without an image.
     */
    private boolean imageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return false;
        }
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps base then zoom, the same order as the draw matrix.
        mBaseMatrix.mapRect(mRect);
        mZoomMatrix.mapRect(mRect);
        return true;
    }
}

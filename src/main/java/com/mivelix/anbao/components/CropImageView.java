/*
 * Crop editor: setDrawable or a size change runs layoutImage, which fits the image into the view
 * and centres a frame of the requested dp size on it. onDraw paints the image, shades outside the
 * frame and draws corner handles. Touch chooses MOVE or RESIZE on ACTION_DOWN and updates the
 * frame through moveFrame or resizeFrame, both clamped to the image bounds. getCropImage maps the
 * frame back into source pixels.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivelix.anbao.R;

/**
 * Shows an image fitted to the view with a crop frame over it. Dragging inside the frame moves it;
 * dragging a corner (clip_point handle) resizes it with the frame's aspect ratio kept.
 * getCropImage returns the framed part of the image at the image's own resolution.
 */
public class CropImageView extends View {

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int RESIZE = 2;

    private final float mDensity;
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable mHandle;
    private Drawable mDrawable;
    private int mCropWidth;
    private int mCropHeight;
    /** Where the image is drawn, in view coordinates. */
    private final Rect mImageBounds = new Rect();
    private final RectF mCrop = new RectF();
    private int mMode = NONE;
    /** While resizing: the corner that stays put. */
    private float mAnchorX;
    private float mAnchorY;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        // Translucent black shade over the area outside the frame.
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * mDensity);
        mHandle = context.getResources().getDrawable(R.mipmap.clip_point, null);
    }

    /**
     * @param cropWidth  frame width in dp
     * @param cropHeight frame height in dp
     */
    public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
        mDrawable = drawable;
        mCropWidth = cropWidth;
        mCropHeight = cropHeight;
        layoutImage();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /**
     * Fits the image into the view and centres the frame on it.
     */
    private void layoutImage() {
        // Without a view size or an image size there is nothing to fit; onSizeChanged runs this
        // again once the view is laid out.
        if (mDrawable == null || getWidth() == 0 || mDrawable.getIntrinsicWidth() <= 0
                || mDrawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int iw = mDrawable.getIntrinsicWidth();
        int ih = mDrawable.getIntrinsicHeight();
        // The smaller ratio fits the whole image, letterboxed and centred. Example: a 1080×1920
        // view and a 2000×1000 image give scale min(0.54, 1.92) = 0.54, so 1080×540 at left 0, top
        // 690.
        float scale = Math.min((float) getWidth() / iw, (float) getHeight() / ih);
        int dw = Math.round(iw * scale);
        int dh = Math.round(ih * scale);
        int left = (getWidth() - dw) / 2;
        int top = (getHeight() - dh) / 2;
        mImageBounds.set(left, top, left + dw, top + dh);
        mDrawable.setBounds(mImageBounds);
        // The frame keeps its aspect ratio and shrinks only to fit the image. A 300×300 dp frame
        // at density 3 is 900 px, and fit = min(1, 1080/900, 540/900) = 0.6 gives a 540×540 frame
        // centred on the image.
        float fit = Math.min(1f, Math.min(dw / (mCropWidth * mDensity), dh / (mCropHeight * mDensity)));
        float cw = mCropWidth * mDensity * fit;
        float ch = mCropHeight * mDensity * fit;
        mCrop.set(mImageBounds.centerX() - cw / 2, mImageBounds.centerY() - ch / 2,
                mImageBounds.centerX() + cw / 2, mImageBounds.centerY() + ch / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable == null || mImageBounds.isEmpty()) {
            return;
        }
        mDrawable.draw(canvas);
        // Four bands: full-width strips above and below the frame, plus left and right strips only
        // between its top and bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, getWidth(), mCrop.top, mShadePaint);
        canvas.drawRect(0, mCrop.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, mCrop.top, mCrop.left, mCrop.bottom, mShadePaint);
        canvas.drawRect(mCrop.right, mCrop.top, getWidth(), mCrop.bottom, mShadePaint);
        canvas.drawRect(mCrop, mFramePaint);
        // Handles are drawn as 20 dp squares centred on each corner.
        int half = (int) (10 * mDensity);
        float[] corners = {mCrop.left, mCrop.top, mCrop.right, mCrop.top, mCrop.left, mCrop.bottom,
                mCrop.right, mCrop.bottom};
        for (int i = 0; i < corners.length; i += 2) {
            int x = (int) corners[i];
            int y = (int) corners[i + 1];
            mHandle.setBounds(x - half, y - half, x + half, y + half);
            mHandle.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDrawable == null || mImageBounds.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMode = startMode(x, y);
                mLastX = x;
                mLastY = y;
                // Returning false for a touch outside the frame and its corners leaves the rest of
                // that gesture to other views.
                return mMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MOVE) {
                    moveFrame(x - mLastX, y - mLastY);
                } else if (mMode == RESIZE) {
                    resizeFrame(x, y);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            // ACTION_UP, ACTION_CANCEL and any other action end the drag. Since getAction is
            // unmasked, a second finger also lands here.
            default:
                mMode = NONE;
                return true;
        }
    }

    private int startMode(float x, float y) {
        // Corners are tested before the interior, within 20 dp on each axis, so a touch near a
        // corner resizes even when it is inside the frame.
        float reach = 20 * mDensity;
        float[] corners = {mCrop.left, mCrop.top, mCrop.right, mCrop.top, mCrop.left, mCrop.bottom,
                mCrop.right, mCrop.bottom};
        for (int i = 0; i < corners.length; i += 2) {
            if (Math.abs(x - corners[i]) < reach && Math.abs(y - corners[i + 1]) < reach) {
                // The anchor is the diagonally opposite corner.
                mAnchorX = corners[i] == mCrop.left ? mCrop.right : mCrop.left;
                mAnchorY = corners[i + 1] == mCrop.top ? mCrop.bottom : mCrop.top;
                return RESIZE;
            }
        }
        return mCrop.contains(x, y) ? MOVE : NONE;
    }

    private void moveFrame(float dx, float dy) {
        // Clamps the shift so the frame stays inside the image. Example: with the frame's left at
        // 100 and the image's left at 0, a dx of -150 becomes -100.
        dx = Math.max(mImageBounds.left - mCrop.left, Math.min(dx, mImageBounds.right - mCrop.right));
        dy = Math.max(mImageBounds.top - mCrop.top, Math.min(dy, mImageBounds.bottom - mCrop.bottom));
        mCrop.offset(dx, dy);
    }

    /**
     * The dragged corner follows the finger; the size keeps the frame's aspect ratio, stays at
     * least 50 dp wide and inside the image.
     */
    private void resizeFrame(float x, float y) {
        // Example: a 400×200 frame gives ratio 0.5. With the anchor at (100, 100) and the finger
        // at (300, 250), w = max(200, 150 / 0.5) = 300 and h = 150, unless the image caps it.
        float ratio = (float) mCropHeight / mCropWidth;
        // The side comes from the finger's position relative to the anchor, so dragging past the
        // anchor flips the frame to the other side of it.
        boolean toRight = x > mAnchorX;
        boolean toBottom = y > mAnchorY;
        float maxW = toRight ? mImageBounds.right - mAnchorX : mAnchorX - mImageBounds.left;
        float maxH = toBottom ? mImageBounds.bottom - mAnchorY : mAnchorY - mImageBounds.top;
        float w = Math.max(Math.abs(x - mAnchorX), Math.abs(y - mAnchorY) / ratio);
        // The 50 dp floor is applied after the image cap, so it takes precedence when the image
        // leaves less room.
        w = Math.max(50 * mDensity, Math.min(w, Math.min(maxW, maxH / ratio)));
        float h = w * ratio;
        float left = toRight ? mAnchorX : mAnchorX - w;
        float top = toBottom ? mAnchorY : mAnchorY - h;
        mCrop.set(left, top, left + w, top + h);
    }

    /**
     * The framed part of the image at its own pixel size, or null when no image is set. May be
     * called off the UI thread.
     */
    public Bitmap getCropImage() {
        if (mDrawable == null || mImageBounds.isEmpty()) {
            return null;
        }
        Bitmap bitmap = mDrawable instanceof BitmapDrawable ? ((BitmapDrawable) mDrawable).getBitmap() : null;
        // Source size in pixels; a bitmap's own size can differ from the drawable's scaled size.
        int srcW = bitmap != null ? bitmap.getWidth() : mDrawable.getIntrinsicWidth();
        int srcH = bitmap != null ? bitmap.getHeight() : mDrawable.getIntrinsicHeight();
        // Example: a 2000 px wide source shown 1080 px wide gives scale 0.54, so a frame 270 px
        // from the image's left edge starts at x = 500 in the source.
        float scale = (float) mImageBounds.width() / srcW;
        int x = Math.max(0, Math.round((mCrop.left - mImageBounds.left) / scale));
        int y = Math.max(0, Math.round((mCrop.top - mImageBounds.top) / scale));
        // Width and height are capped at the source edge so rounding cannot run past it.
        int w = Math.min(Math.round(mCrop.width() / scale), srcW - x);
        int h = Math.min(Math.round(mCrop.height() / scale), srcH - y);
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (bitmap != null) {
            return Bitmap.createBitmap(bitmap, x, y, w, h);
        }
        // Another instance, so the bounds of the one on screen are not touched from this thread.
        Drawable copy = mDrawable.getConstantState() != null
                ? mDrawable.getConstantState().newDrawable(getResources()) : mDrawable;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Shifted by -x, -y so that drawing the full-size image puts the framed part at the
        // bitmap's origin.
        canvas.translate(-x, -y);
        copy.setBounds(0, 0, srcW, srcH);
        copy.draw(canvas);
        return out;
    }
}

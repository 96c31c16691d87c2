/*
 * Custom ImageView drawing: onDraw replaces ImageView's own drawing with an optional fill circle,
 * the image through a circular BitmapShader and a stroked border ring, all centred in the padded
 * content area. updateShader caches the shader per drawable instance and view size, and turns
 * non-bitmap drawables into bitmaps through toBitmap.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mivelix.anbao.R;

/**
 * ImageView that shows its drawable center-cropped into a circle, with an optional border ring
 * (civ_border_width/color; civ_border_overlay draws the ring over the image instead of around it)
 * and a fill colour behind transparent images (civ_fill_color).
 */
public class CircleImageView extends ImageView {

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    private int mBorderWidth;
    private boolean mBorderOverlay;
    /** The drawable and view size the shader was built for. */
    private Drawable mShaderDrawable;
    private int mShaderWidth;
    private int mShaderHeight;
    private Bitmap mBitmap;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
        mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK));
        mBorderOverlay = a.getBoolean(R.styleable.CircleImageView_civ_border_overlay, false);
        mFillPaint.setColor(a.getColor(R.styleable.CircleImageView_civ_fill_color, Color.TRANSPARENT));
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on its circle, which onDraw offsets by half the border width.
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so scaleType and image matrix settings have no effect.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float outer = Math.min(width, height) / 2f;
        // Example: with a 100×80 content area and a border of 4, the outer radius is 40 and the
        // image radius is 36, or 40 with overlay. The ring is drawn at radius 38, so its 4 px
        // stroke covers 36 to 40 either way.
        float imageRadius = mBorderOverlay ? outer : outer - mBorderWidth;
        // The fill is drawn first, so it shows only through the transparent parts of the image.
        if (mFillPaint.getColor() != Color.TRANSPARENT) {
            canvas.drawCircle(cx, cy, imageRadius, mFillPaint);
        }
        if (updateShader(cx, cy, imageRadius)) {
            canvas.drawCircle(cx, cy, imageRadius, mBitmapPaint);
        }
        if (mBorderWidth > 0) {
            canvas.drawCircle(cx, cy, outer - mBorderWidth / 2f, mBorderPaint);
        }
    }

    /**
     * Rebuilds the bitmap shader when the drawable or the size changed; false when there is
     * nothing to draw.
     */
    private boolean updateShader(float cx, float cy, float radius) {
        Drawable drawable = getDrawable();
        if (drawable == null || radius <= 0) {
            return false;
        }
        // The cache key is the drawable instance and the view size, so onDraw normally reuses the
        // existing shader.
        if (drawable != mShaderDrawable || mShaderWidth != getWidth() || mShaderHeight != getHeight()) {
            mBitmap = toBitmap(drawable);
            if (mBitmap == null) {
                return false;
            }
            mShaderDrawable = drawable;
            mShaderWidth = getWidth();
            mShaderHeight = getHeight();
            float size = radius * 2;
            // Center-crop: the larger scale makes the bitmap cover the circle's square. Example: a
            // 200×100 bitmap with radius 36 gives size 72 and scale max(0.36, 0.72) = 0.72, so
            // 144×72, shifted so its centre lands on (cx, cy).
            float scale = Math.max(size / mBitmap.getWidth(), size / mBitmap.getHeight());
            mShaderMatrix.setScale(scale, scale);
            mShaderMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2f, cy - mBitmap.getHeight() * scale / 2f);
            // CLAMP repeats the edge pixels, but after center-crop the circle lies inside the
            // scaled bitmap anyway.
            BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(mShaderMatrix);
            mBitmapPaint.setShader(shader);
        }
        return mBitmap != null;
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as a plain colour reporting -1, are rendered at the
        // view's size instead; if that is also 0, there is nothing to draw.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}

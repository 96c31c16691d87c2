/*
 * Draws a tab from an icon and a one-line label, cross-fading each between two looks by one alpha
 * value. onSizeChanged fits a square icon area above the label and drops the cached coloured icon.
 * onDraw rebuilds that icon lazily through colorIcon, then paints the plain layer at 1 - alpha
 * with the coloured layer at alpha on top. The label is measured once in the constructor, since
 * its text never changes.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mivelix.anbao.R;

/**
 * Bottom tab: an icon with a label under it. setIconAlpha(a) blends icon and label from grey
 * (0) to the tab colour (1), so two neighbouring tabs can cross-fade while the pager scrolls.
 * setBadge shows a red dot at the icon's top right.
 */
public class IconTextView extends View {

    /**
     * Label colour at alpha 0; at alpha 0 the icon shows as the drawable's own image.
     */
    private static final int GREY = 0xFF888888;

    private final Drawable mIcon;
    private final String mText;
    private final int mColor;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mIconRect = new Rect();
    private final Rect mTextBounds = new Rect();
    /** The icon filled with mColor, rebuilt when the icon size changes. */
    private Bitmap mColoredIcon;
    private final int mGap;
    /**
     * Blend factor, kept in 0..1 by setIconAlpha; it starts at 0, so a tab shows its inactive look
     * until set.
     */
    private float mAlpha;
    private boolean mBadge;

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
        Drawable icon = a.getDrawable(R.styleable.IconTextView_icon);
        // Own copy: the alpha set while drawing must not reach other users of the same image.
        mIcon = icon == null ? null : icon.mutate();
        String text = a.getString(R.styleable.IconTextView_text);
        mText = text == null ? "" : text;
        mColor = a.getColor(R.styleable.IconTextView_color, 0xFF1E6FD9);
        float textSize = a.getDimension(R.styleable.IconTextView_text_size,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        a.recycle();
        mTextPaint.setTextSize(textSize);
        // The text is fixed, so its bounds are measured once here and used for both layout and the
        // baseline.
        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        mBadgePaint.setColor(Color.RED);
        // Gap of 2 dp between icon and label, in pixels.
        mGap = (int) (2 * getResources().getDisplayMetrics().density);
    }

    public void setIconAlpha(float alpha) {
        mAlpha = Math.max(0f, Math.min(1f, alpha));
        invalidate();
    }

    public void setBadge(boolean show) {
        mBadge = show;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The icon is a square no larger than the content width or the height left after label and
        // gap; e.g. 100x80 with no padding, a 16 px label and a 4 px gap gives min(100, 60) = 60.
        int side = Math.min(w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom() - mTextBounds.height() - mGap);
        // Clamped so a view too small for the label gets an empty rect, which onDraw skips;
        // createBitmap refuses zero sizes.
        side = Math.max(side, 0);
        int left = (w - side) / 2;
        // Centres icon, gap and label vertically as one block; with the numbers above, (80 - 60 -
        // 16 - 4) / 2 = 0.
        int top = (h - side - mTextBounds.height() - mGap) / 2;
        mIconRect.set(left, top, left + side, top + side);
        // The cached coloured icon has the old size, so it is dropped here and rebuilt by the next
        // onDraw.
        mColoredIcon = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // e.g. mAlpha 0.5 gives 128, so both layers draw at about half strength and together stay
        // close to opaque.
        int alpha = Math.round(255 * mAlpha);
        if (mIcon != null && !mIconRect.isEmpty()) {
            mIcon.setBounds(mIconRect);
            // The plain icon fades out as the coloured copy fades in; colorIcon resets this alpha
            // to 255, so it is set again on every draw.
            mIcon.setAlpha(255 - alpha);
            mIcon.draw(canvas);
            if (mColoredIcon == null) {
                mColoredIcon = colorIcon();
            }
            mBitmapPaint.setAlpha(alpha);
            canvas.drawBitmap(mColoredIcon, mIconRect.left, mIconRect.top, mBitmapPaint);
        }
        float x = (getWidth() - mTextPaint.measureText(mText)) / 2f;
        // mTextBounds.top is negative (the ascent above the baseline), so subtracting it puts the
        // top of the label one gap below the icon.
        float y = mIconRect.bottom + mGap - mTextBounds.top;
        // The label is drawn twice at the same spot, grey fading out and the tab colour fading in;
        // setAlpha must follow setColor, because setColor also replaces the paint's alpha.
        mTextPaint.setColor(GREY);
        mTextPaint.setAlpha(255 - alpha);
        canvas.drawText(mText, x, y, mTextPaint);
        mTextPaint.setColor(mColor);
        mTextPaint.setAlpha(alpha);
        canvas.drawText(mText, x, y, mTextPaint);
        if (mBadge) {
            // Radius of 4 dp; the dot is centred on the icon's right edge one radius below its
            // top, so half of it sits outside the icon.
            float r = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(mIconRect.right, mIconRect.top + r, r, mBadgePaint);
        }
    }

    /**
     * The icon's shape filled with the tab colour.
     */
    private Bitmap colorIcon() {
        // Only reached with a non-empty icon rect, so the bitmap always has a positive size.
        Bitmap bitmap = Bitmap.createBitmap(mIconRect.width(), mIconRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mColor);
        Paint mask = new Paint();
        // DST_IN keeps the colour fill only where the icon drawn into the layer is opaque, scaled
        // by its alpha; restore composites the layer with this mode.
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.saveLayer(0, 0, bitmap.getWidth(), bitmap.getHeight(), mask);
        mIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Full alpha so the mask is the icon's true shape; onDraw sets the alpha it needs before
        // each draw.
        mIcon.setAlpha(255);
        mIcon.draw(canvas);
        canvas.restore();
        return bitmap;
    }
}

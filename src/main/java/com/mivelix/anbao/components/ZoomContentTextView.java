/*
 * Keeps its own sp size in mTextSizeEx and applies it through setTextSize, clamping every change
 * to the fixed 14 to 60 sp range.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Enlarged-text view for reading a chat message; its text size is stepped in sp between
 * getMinSizeEx() and getMaxSizeEx().
 */
public class ZoomContentTextView extends TextView {

    private static final int MIN_SIZE = 14;
    private static final int MAX_SIZE = 60;
    /**
     * Starting size in sp, applied by the constructor after super, so it overrides any text size
     * from XML.
     */
    private int mTextSizeEx = 30;

    public ZoomContentTextView(Context context) {
        this(context, null);
    }

    public ZoomContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeEx);
    }

    public int getTextSizeEx() {
        return mTextSizeEx;
    }

    public int getMinSizeEx() {
        return MIN_SIZE;
    }

    public int getMaxSizeEx() {
        return MAX_SIZE;
    }

    public void setTextSizeEx(int size) {
        // Out-of-range values are clamped, not rejected: 10 becomes 14 and 80 becomes 60.
        mTextSizeEx = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeEx);
    }
}

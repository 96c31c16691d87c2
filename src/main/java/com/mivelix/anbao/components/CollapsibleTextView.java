/*
 * Text that folds when it runs long: setDesc shows the full text and flags the next measure.
 * onMeasure then counts the lines and, when there are more than 8, folds the text and shows the
 * switch. Clicking the switch toggles between folded and full text.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelix.anbao.R;

/**
 * Text that folds to MAX_LINES lines when longer, with an expand/fold switch (desc_op_tv) under
 * it. The text view itself is desc_tv.
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_LINES = 8;

    private final TextView mDesc;
    private final TextView mDescOp;
    /** Set by setDesc: the next measure decides whether the text needs folding. */
    private boolean mCheckLines;
    private boolean mCollapsed;

    public CollapsibleTextView(Context context) {
        this(context, null);
    }

    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.more_text, this, true);
        mDesc = findViewById(R.id.desc_tv);
        mDescOp = findViewById(R.id.desc_op_tv);
        mDescOp.setOnClickListener(this);
    }

    public TextView getDesc() {
        return mDesc;
    }

    public void setDesc(CharSequence text, TextView.BufferType type) {
        mDesc.setText(text, type);
        // Full lines first, so the line count in onMeasure reflects the whole text and not an
        // earlier fold.
        mDesc.setMaxLines(Integer.MAX_VALUE);
        mDescOp.setVisibility(View.GONE);
        mCollapsed = false;
        mCheckLines = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mCheckLines) {
            // Cleared before checking, so later measures and the user's own toggling never fold
            // the text again.
            mCheckLines = false;
            if (mDesc.getLineCount() > MAX_LINES) {
                setCollapsed(true);
                // Measured again because folding changed the text's height and made the switch
                // visible, so the first result would be too tall.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void onClick(View v) {
        setCollapsed(!mCollapsed);
    }

    private void setCollapsed(boolean collapsed) {
        mCollapsed = collapsed;
        mDesc.setMaxLines(collapsed ? MAX_LINES : Integer.MAX_VALUE);
        // desc_spread is shown while folded and desc_shrinkup while expanded.
        mDescOp.setText(collapsed ? R.string.desc_spread : R.string.desc_shrinkup);
        mDescOp.setVisibility(View.VISIBLE);
    }
}

/*
 * Red count badge: the constructor styles a TextView as a rounded red bubble with white 10 sp
 * text. setTargetView reparents the badge into a FrameLayout that holds the target, so it draws on
 * top, at the top-right by default. badgeParams supplies the FrameLayout params for both placement
 * and setBadgeGravity.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small red count bubble drawn over a target view (an icon). setTargetView moves the badge into
 * the target's FrameLayout parent, or wraps the target in a new FrameLayout first.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes in dp are multiplied by density: on a density-2 screen the badge is at least 36 px
        // wide, with 10 px of side padding.
        int padH = (int) (5 * density);
        int padV = (int) (1 * density);
        setPadding(padH, padV, padH, padV);
        setMinWidth((int) (18 * density));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(9 * density);
        setBackground(background);
    }

    public void setBadgeGravity(int gravity) {
        // Reuses the badge's current FrameLayout params when it has them, keeping their margins;
        // otherwise starts from TOP|RIGHT and then overrides the gravity.
        FrameLayout.LayoutParams params = badgeParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * Places the badge over target. Calling it again for the same target (a recycled row) keeps
     * the badge where it is.
     */
    public void setTargetView(View target) {
        ViewGroup targetParent = (ViewGroup) target.getParent();
        if (targetParent == null || (targetParent instanceof FrameLayout && getParent() == targetParent)) {
            return;
        }
        // A view can have only one parent, so the badge is detached from any earlier target before
        // it is added again.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (targetParent instanceof FrameLayout) {
            targetParent.addView(this, badgeParams());
            return;
        }
        // Wrapping: the new FrameLayout takes the target's index and layout params, so the
        // siblings see no change, and the target sits inside at wrap_content with the badge over
        // it. A later call for the same target then hits the early return, since its parent is now
        // that FrameLayout.
        int index = targetParent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        targetParent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        targetParent.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(this, badgeParams());
    }

    private FrameLayout.LayoutParams badgeParams() {
        ViewGroup.LayoutParams current = getLayoutParams();
        if (current instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) current;
        }
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
    }
}

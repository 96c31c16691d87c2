/*
 * Paints a track and a square thumb from four fixed images, picking them by the on flag and the
 * pressed state. The view holds no click logic, so turnOn and turnOff only set the flag and
 * redraw. A press redraws through drawableStateChanged, so the pressed thumb shows at once.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mivelix.anbao.R;

/**
 * On/off switch drawn from the switch_track* and switch_thumb* images. A click does not change
 * the state: the owner calls turnOn()/turnOff() from its click listener.
 */
public class SwitchButton extends View {

    private final Drawable mTrackOff;
    private final Drawable mTrackOn;
    private final Drawable mThumb;
    private final Drawable mThumbPressed;
    /**
     * Starts off; only turnOn and turnOff change it.
     */
    private boolean mOn;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackOff = context.getDrawable(R.mipmap.switch_track);
        mTrackOn = context.getDrawable(R.mipmap.switch_track_activited);
        mThumb = context.getDrawable(R.mipmap.switch_thumb_disabled);
        mThumbPressed = context.getDrawable(R.mipmap.switch_thumb_disabled_pressed);
        // Made clickable so the view gets presses and the owner's click listener fires.
        setClickable(true);
    }

    public boolean isOn() {
        return mOn;
    }

    public void turnOn() {
        mOn = true;
        invalidate();
    }

    public void turnOff() {
        mOn = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 52x30 dp; resolveSize yields to an EXACTLY spec and caps the size at an AT_MOST
        // one.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The drawables don't follow the pressed state themselves, so a press change must trigger
        // a redraw for onDraw to pick the other thumb.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        Drawable track = mOn ? mTrackOn : mTrackOff;
        track.setBounds(0, 0, w, h);
        track.draw(canvas);
        // The thumb is a square of the view's height at the left (off) or right (on) end.
        Drawable thumb = isPressed() ? mThumbPressed : mThumb;
        // e.g. in a 52x30 px view the on thumb spans x 22 to 52, and the off thumb 0 to 30.
        int left = mOn ? w - h : 0;
        thumb.setBounds(left, 0, left + h, h);
        thumb.draw(canvas);
    }
}

/*
 * Styles itself as a rounded translucent label and manages its own overlay window. show and
 * dismiss add and remove the view through the WindowManager with one fixed set of layout params,
 * and mShown keeps the two calls in step. Touch handling moves the window by rewriting the params'
 * x and y from the finger's screen offset since the press, once that offset passes a slop
 * distance. Shorter movements fall through to TextView, so clicks and long presses still work.
 */
package com.mivelix.anbao.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

/**
 * Bubble shown over other apps during a talk-group call, with the call time and the current
 * speaker. It can be dragged; the owner reacts to a long press.
 */
public class VoiceFloatingView extends TextView {

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    /**
     * 8 dp of movement in pixels; below it a touch still counts as a press, beyond it as a drag.
     */
    private final int mTouchSlop;
    private boolean mShown;
    /**
     * Finger position on screen at the press; raw coordinates are used because the view itself
     * moves under the finger.
     */
    private float mDownRawX;
    private float mDownRawY;
    /**
     * Window position at the press; a drag adds the finger's offset to it.
     */
    private int mDownX;
    private int mDownY;
    private boolean mDragging;

    public VoiceFloatingView(Context context) {
        this(context, null);
    }

    public VoiceFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = (int) (8 * density);
        int pad = (int) (10 * density);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC1E6FD9);
        background.setCornerRadius(8 * density);
        setBackground(background);
        // The text shown before setTime and whenever nobody speaks.
        setText("对讲中");
        // Overlay window type from Android O on, the older phone type before it; not focusable, so
        // keys and focus stay with the app underneath.
        mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are offsets from the screen's top left, which the drag
        // code relies on.
        mParams.gravity = Gravity.TOP | Gravity.START;
        mParams.x = 0;
        // Starts at the left edge, 200 dp down.
        mParams.y = (int) (200 * density);
    }

    /**
     * Adds the bubble to the screen; does nothing when it is already shown or the app may not
     * draw over other apps.
     */
    public void show() {
        if (mShown || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext()))) {
            return;
        }
        // Adding an overlay window without the permission fails, hence the check above.
        mWindowManager.addView(this, mParams);
        mShown = true;
    }

    public void dismiss() {
        // Guarded so removeView is only called for a view this object added.
        if (mShown) {
            mWindowManager.removeView(this);
            mShown = false;
        }
    }

    /**
     * @param seconds call time so far
     * @param name    the speaker, or null when nobody speaks
     */
    public void setTime(int seconds, String name) {
        // e.g. 125 seconds gives 02:05; at 100 minutes or more the minutes simply print wider.
        String time = String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
        // Two lines: the speaker, or the idle label, above the time.
        setText((name == null ? "对讲中" : name) + "\n" + time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = mParams.x;
                mDownY = mParams.y;
                // Reset on every press, so each touch starts out as a tap.
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // e.g. a finger moved 6 px across and 8 px down is 10 px away, which starts a drag
                // only when the slop is under 10 px.
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                    // Once dragging, a pending long press is cancelled, so the owner's handler
                    // does not fire.
                    cancelLongPress();
                }
                // Moves only while the window is attached, since updateViewLayout needs a view
                // that has been added.
                if (mDragging && mShown) {
                    mParams.x = mDownX + (int) dx;
                    mParams.y = mDownY + (int) dy;
                    mWindowManager.updateViewLayout(this, mParams);
                }
                if (mDragging) {
                    // Drag moves are consumed so TextView does not handle them.
                    return true;
                }
                break;
            default:
                break;
        }
        // Down, up and small moves reach TextView, which detects the click and the long press.
        return super.onTouchEvent(event);
    }
}

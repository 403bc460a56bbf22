/*
 * One gesture at a time is tracked in downX, downY and small. Once a SmallClickListener is set,
 * onTouchEvent consumes every event itself, and performClick runs the framework's click handling
 * and then the listener.
 */
package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that reports a tap only when the finger moved less than the touch slop between down and
 * up, so that a drag (e.g. paging a ViewPager or scrolling a list) is not taken as a click.
 */
public class SmallTouchView extends FrameLayout {

    public interface SmallClickListener {
        void onClick();
    }

    private SmallClickListener smallClickListener;
    private float downX;
    private float downY;
    private boolean small;

    public SmallTouchView(Context context) {
        super(context);
    }

    public SmallTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSmallClickListener(SmallClickListener listener) {
        this.smallClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (smallClickListener == null) {
            // Without a listener the frame keeps its default touch handling.
            return super.onTouchEvent(event);
        }

        // The platform's slop for this context, already scaled to the screen density.
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                small = true;
                // Taking DOWN makes this view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    // Stays false until the next DOWN even if the finger comes back: with a slop
                    // of 16, moving 20 px away and back still gives no click.
                    small = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The up point is checked as well, for gestures that report no MOVE before UP.
                if (small && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    performClick();
                }
                small = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                small = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // Runs any OnClickListener and the accessibility click event; true is returned either way.
        super.performClick();
        if (smallClickListener != null) {
            smallClickListener.onClick();
        }
        return true;
    }
}

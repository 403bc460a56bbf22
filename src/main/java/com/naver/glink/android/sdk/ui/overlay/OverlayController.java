package com.naver.glink.android.sdk.ui.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.naver.glink.android.sdk.R;

/**
 * The SDK window over the game: normally the area around the window is dimmed and takes every
 * touch; in transparent mode (the transparency seek bar below 100) the backdrop is clear and the
 * touches and motions around the window go on to the game's activity.
 */
public class OverlayController {

    /**
     * Read by handleTouch and handleGenericMotion; false keeps every event with the SDK.
     */
    private static boolean transparentMode;

    /**
     * Puts the SDK view into the overlay layout (unless it is in it already) and starts it opaque.
     */
    public static void attachContent(ViewGroup layout, ViewGroup contentView) {
        // A view that already has a parent can't be added again; addView would throw
        // IllegalStateException.
        if (contentView.getParent() == null) {
            layout.addView(contentView);
        }
        // Every attach starts opaque, whatever mode the last screen left.
        transparentMode = false;
        // The layout's context must be the Activity, or the cast throws.
        applyTransparency((Activity) layout.getContext(), layout, false);
    }

    /**
     * Touches inside the SDK's content area that no view takes stay with the SDK.
     */
    public static void bindTouchLayout(ViewGroup layout, ViewGroup root) {
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public static void applyTransparency(Activity activity, View root, boolean transparent) {
        root.setBackgroundColor(transparent
                ? Color.TRANSPARENT : ContextCompat.getColor(activity, R.color.shell_overlay_dim));
    }

    public static void setTransparentMode(Activity activity, boolean transparent) {
        transparentMode = transparent;
    }

    public static void handleTouch(Activity activity, MotionEvent event) {
        if (!transparentMode) {
            return;
        }
        MotionEvent forwarded = toActivityEvent(activity, event);
        activity.dispatchTouchEvent(forwarded);
        // The copy is recycled after dispatch; the original stays with its caller.
        forwarded.recycle();
    }

    public static void handleGenericMotion(Activity activity, MotionEvent event) {
        if (!transparentMode) {
            return;
        }
        MotionEvent forwarded = toActivityEvent(activity, event);
        activity.dispatchGenericMotionEvent(forwarded);
        forwarded.recycle();
    }

    /**
     * A copy of the event in the coordinates of the activity's window.
     */
    private static MotionEvent toActivityEvent(Activity activity, MotionEvent event) {
        int[] location = new int[2];
        activity.getWindow().getDecorView().getLocationOnScreen(location);
        MotionEvent copy = MotionEvent.obtain(event);
        // Raw minus local gives the source view's screen origin, minus the window's origin.
        // Example: raw 500, local 100, window at 0 shift x by 400, so it becomes 500.
        copy.offsetLocation(event.getRawX() - event.getX() - location[0], event.getRawY() - event.getY() - location[1]);
        return copy;
    }
}

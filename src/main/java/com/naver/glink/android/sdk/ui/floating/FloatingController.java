/*
 * Keeps one lazily created controller that ties the floating widget to the activity and fragment
 * manager passed to show; taps on the widget are ignored until show has run. A widget tap builds
 * the floating menu, hides the widget and shows the menu; the menu's close callback brings the
 * widget back. Menu item taps come back to the View onClick, which dismisses the menu and runs the
 * item's action against the activity. The drag callbacks work together through removeButton and
 * its layout params: long press adds the button window, drag marks it, and touch up hit-tests it
 * and then takes it away.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.naver.glink.android.sdk.Broadcaster;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ViewSize;
import com.naver.glink.android.sdk.ui.capture.ScreenRecorder;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

import java.lang.ref.WeakReference;

/**
 * Puts the floating widget over the game's activity and takes it away. A tap on the widget opens
 * the floating menu, and the widget hides while the menu is open. A long press shows a remove
 * button at the bottom of the screen; letting the widget go over it removes the widget.
 */
public class FloatingController implements WidgetFloatingLayout.DragListener, View.OnClickListener {
    private static final String MENU_TAG = "glink.floating.menu";

    /**
     * Created by the first getInstance call and then kept in this static field.
     */
    private static FloatingController instance;

    /**
     * Held weakly because the controller lives in a static field; it starts out holding null, so
     * get() returns null until show runs.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private FragmentManager fragmentManager;
    /**
     * The open menu or null; set when the menu is shown, and cleared by the menu's onClose
     * callback and by hide.
     */
    private FloatingMenuDialog menuDialog;
    /**
     * Non-null only while the remove button window is added; its params are kept so
     * isOverRemoveButton tests the same rectangle that was placed on screen.
     */
    private ImageView removeButton;
    private WindowManager.LayoutParams removeButtonParams;

    public static FloatingController getInstance() {
        if (instance == null) {
            instance = new FloatingController();
        }
        return instance;
    }

    /**
     * Each call replaces the activity and fragment manager that later taps use.
     */
    public void show(Activity activity, FragmentManager fragmentManager) {
        this.activityRef = new WeakReference<>(activity);
        this.fragmentManager = fragmentManager;

        WidgetFloatingLayout.show(activity);
        WidgetFloatingLayout.setListener(this);
    }

    public void hide() {
        // The remove button and the menu go first, so no SDK window is left over the game once the
        // widget closes.
        hideRemoveButton();
        if (menuDialog != null) {
            menuDialog.dismissAllowingStateLoss();
            menuDialog = null;
        }
        WidgetFloatingLayout.close();
    }

    @Override
    public void onClick(MotionEvent event, int x, int y) {
        // Before show there is no fragment manager to show the menu with.
        if (fragmentManager == null) {
            return;
        }

        FloatingMenuDialog dialog = FloatingMenuDialog.newInstance(x, y);
        // null while a menu is already open.
        if (dialog == null) {
            return;
        }
        dialog.setClickListener(this);
        dialog.setCallback(new FloatingMenuDialog.MenuCallback() {
            @Override
            public void onClose() {
                menuDialog = null;
                WidgetFloatingLayout.showAnimated();
            }
        });
        menuDialog = dialog;

        // The widget is hidden while the menu is up; the onClose callback above shows it again
        // with animation.
        WidgetFloatingLayout.hide();
        dialog.show(fragmentManager, MENU_TAG);
    }

    /**
     * A menu item was tapped: the menu closes and the item's action runs.
     */
    @Override
    public void onClick(View v) {
        // The menu closes first, even when the activity is gone and no action runs.
        if (menuDialog != null) {
            menuDialog.dismissAllowingStateLoss();
        }

        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.float_item_cafe) {
            Glink.startHome(activity);
        } else if (id == R.id.float_item_write) {
            GlinkSdk.showWriteScreen(activity, WritingArticle.builder(-1, -1).build());
        } else if (id == R.id.float_item_capture) {
            Broadcaster.notifyScreenshotClick();
        } else if (id == R.id.float_item_video) {
            // The same item starts a recording and stops the running one.
            if (ScreenRecorder.isRecording()) {
                ScreenRecorder.stop();
            } else {
                ScreenRecorder.start(activity, fragmentManager);
            }
        }
    }

    @Override
    public void onLongPress() {
        // Does nothing if the button is already shown, so repeated long presses add only one
        // window.
        showRemoveButton();
    }

    @Override
    public void onDrag(MotionEvent event) {
        if (removeButton != null) {
            // The activated state follows the finger: it is set over the button and cleared when
            // the finger leaves.
            removeButton.setActivated(isOverRemoveButton(event));
        }
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        // Must be tested before hideRemoveButton, which sets removeButton to null and would make
        // the test return false.
        boolean remove = isOverRemoveButton(event);
        hideRemoveButton();
        if (remove) {
            WidgetFloatingLayout.close();
        }
    }

    /**
     * Centered at the bottom of the screen, one widget size above the edge.
     */
    private void showRemoveButton() {
        Activity activity = activityRef.get();
        if (activity == null || removeButton != null) {
            return;
        }

        // The size stored in ViewSize is preferred; otherwise the default display's size is read.
        Point screenSize = ViewSize.getScreenSize();
        if (screenSize == null) {
            screenSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        }
        int size = activity.getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);

        removeButtonParams = new WindowManager.LayoutParams();
        removeButtonParams.width = size;
        removeButtonParams.height = size;
        removeButtonParams.gravity = Gravity.LEFT | Gravity.TOP;
        // For a 1080x1920 screen and size 150: x = (1080 - 150) / 2 = 465 and y = 1920 - 300 =
        // 1620, so the button covers y 1620..1770, 150 px above the bottom edge.
        removeButtonParams.x = (screenSize.x - size) / 2;
        removeButtonParams.y = screenSize.y - size * 2;
        removeButtonParams.format = PixelFormat.TRANSLUCENT;
        // The button window never takes touches, so the drag keeps reaching the widget; hits are
        // found from raw coordinates instead.
        removeButtonParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        removeButton = new ImageView(activity);
        removeButton.setImageResource(R.drawable.floating_remove_button);
        try {
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).addView(removeButton, removeButtonParams);
        } catch (Exception e) {
            Log.e("glink", "[error] showRemoveButton. " + e.getMessage());
            // On failure no button counts as shown, so the hit tests return false.
            removeButton = null;
        }
    }

    private void hideRemoveButton() {
        if (removeButton == null) {
            return;
        }
        // Uses the button's own context, so removal does not depend on activityRef.
        try {
            ((WindowManager) removeButton.getContext().getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(removeButton);
        } catch (Exception e) {
            Log.e("glink", "[error] hideRemoveButton. " + e.getMessage());
        }
        // Cleared even when removal failed, so a later long press can add a new button.
        removeButton = null;
    }

    private boolean isOverRemoveButton(MotionEvent event) {
        if (removeButton == null) {
            return false;
        }
        // Screen coordinates, since the params use top-left gravity, matching the raw touch point;
        // with x 465 and width 150 the hit range is 465 to 614, as Rect.contains excludes the
        // right and bottom edges.
        Rect bounds = new Rect(removeButtonParams.x, removeButtonParams.y,
                removeButtonParams.x + removeButtonParams.width, removeButtonParams.y + removeButtonParams.height);
        return bounds.contains((int) event.getRawX(), (int) event.getRawY());
    }
}

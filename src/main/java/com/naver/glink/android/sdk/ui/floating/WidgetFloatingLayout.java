/*
 * Shows a draggable floating button in its own window, added straight to the activity's
 * WindowManager and tracked by one static instance. show inflates and adds it, restoring the side
 * and height saved in SdkPreferences. close, a failed add, or detaching from the window clears the
 * instance. On release, a MoveTimer ticks every millisecond on a background thread and posts steps
 * to FloatingHandler on the main thread, which moves the window toward the nearer edge. On
 * arrival, the side's edge animation plays, and its end listener saves the position.
 * animatedDistance and isAnimating are shared between the two threads.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ViewSize;
import com.naver.glink.android.sdk.util.SdkPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetFloatingLayout extends FrameLayout {

    private static WidgetFloatingLayout instance;
    /**
     * Upper bound, in pixels, on the per-step slide distance read from the widget_speed dimension.
     */
    private static final int MAX_MOVE_SPEED = 6;
    /**
     * Checked against the gesture's down time on each event, so onLongPress fires only when an
     * event arrives more than 400 ms after the down.
     */
    private static final int LONG_PRESS_MS = 400;
    /**
     * Pixel tolerance on each axis for a release to count as a click.
     */
    private static final int CLICK_SLOP = 40;
    /**
     * These side codes are also what SdkPreferences stores; a saved side of -1 means no position
     * has been stored.
     */
    private static final int SIDE_LEFT = 1;
    private static final int SIDE_RIGHT = 2;
    private final int moveSpeed;
    private WindowManager windowManager;
    private Point screenSize;
    private DragListener listener;
    private View floatingButton;
    private Animation leftAnimation;
    private Animation rightAnimation;
    private Animation currentAnimation;
    private WindowManager.LayoutParams layoutParams;
    private float touchDownX;
    private float touchDownY;
    private int windowStartX;
    private int windowStartY;
    private Handler animHandler;
    /**
     * Pixels covered so far in the current slide. MoveTimer's constructor resets it, the handler
     * advances it on the main thread, and the timer thread reads it.
     */
    private volatile int animatedDistance;
    /**
     * Set by the timer thread on each tick and cleared when the timer cancels. While true,
     * onTouchEvent consumes events without acting.
     */
    private volatile boolean isAnimating;
    /**
     * Makes onLongPress fire once per gesture. It is set and reset only when a listener exists.
     */
    private boolean isLongPressed;

    public WidgetFloatingLayout(Context context) {
        super(context);
        initHandler(context);
        // Each constructor builds the handler, which binds to the looper of the thread that
        // inflates this view.
        moveSpeed = getMoveSpeed();
    }

    public WidgetFloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler(context);
        moveSpeed = getMoveSpeed();
    }

    public WidgetFloatingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHandler(context);
        moveSpeed = getMoveSpeed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WidgetFloatingLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHandler(context);
        moveSpeed = getMoveSpeed();
    }

    /**
     * 녹화 버튼 생성. 녹화 버튼은 SDK내 여러 화면에서 사용되므로 이 메소드는 sdk 내부에서만 사용한다
     */
    public static boolean show(Activity activity) {
        // Returns true only when a new widget was inflated and added. A hidden widget is made
        // visible with its edge animation replayed; an already visible one is left alone. Both
        // cases, and a failed add, return false.
        LayoutInflater inflater = activity.getLayoutInflater();
        if (!isShowing()) {
            instance = (WidgetFloatingLayout) inflater.inflate(R.layout.widget_floating_layout, null);
            if (instance.addToWindow(activity)) {
                return true;
            }
        } else if (!isVisible()) {
            showAnimated();
        }
        return false;
    }

    public static void setListener(DragListener listener) {
        if (instance != null) {
            instance.listener = listener;
        }
    }

    public static void close() {
        if (instance != null) {
            try {
                // The instance is dropped even when removal throws, so a later show inflates a new
                // widget.
                instance.windowManager.removeViewImmediate(instance);
                instance = null;
            } catch (Exception e) {
                Log.e("glink", "[error] closeFlotingView. " + e.getMessage());
                instance = null;
            }
        }
    }

    public static void hide() {
        if (instance != null) {
            instance.setVisibility(View.GONE);
        }
    }

    public static void showAnimated() {
        if (instance != null) {
            instance.setVisibility(View.VISIBLE);
            // Replays the animation of the side the widget last settled on.
            instance.floatingButton.startAnimation(instance.currentAnimation);
        }
    }

    public static boolean isShowing() {
        return instance != null;
    }

    public static boolean isVisible() {
        return instance != null && instance.getVisibility() == View.VISIBLE;
    }

    private int getMoveSpeed() {
        // A widget_speed of 10 px is capped to 6; a widget_speed of 4 px stays 4.
        int speed = getResources().getDimensionPixelSize(R.dimen.widget_speed);
        return speed > MAX_MOVE_SPEED ? MAX_MOVE_SPEED : speed;
    }

    private void initHandler(final Context context) {
        animHandler = new FloatingHandler();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the static reference whenever this view leaves its window, including removal by
        // close.
        instance = null;
        super.onDetachedFromWindow();
    }

    private boolean addToWindow(Activity activity) {
        screenSize = ViewSize.getScreenSize();

        if (screenSize == null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        }

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        boolean hasNavBar = GlinkSdk.hasNavigationBar(activity);
        boolean isActive = GlinkSdk.isActive();

        leftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.widget_half_left);
        // With a navigation bar while the SDK is active, the right side uses the alpha animation
        // instead of the half-slide one.
        rightAnimation = AnimationUtils.loadAnimation(getContext(),
                hasNavBar && isActive ? R.anim.widget_alpha_right : R.anim.widget_half_right);

        // 애니메이션이 끝나면 위젯 위치(좌/우, y)를 저장한다
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (instance != null) {
                    // The side is judged by the window's x against half the screen width. Both the
                    // side and y are read back by addToWindow on the next show.
                    int side = instance.layoutParams.x < screenSize.x / 2 ? SIDE_LEFT : SIDE_RIGHT;
                    SdkPreferences.setWidgetPosition(instance.getContext(), side, instance.layoutParams.y);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        leftAnimation.setAnimationListener(animationListener);
        rightAnimation.setAnimationListener(animationListener);

        try {

            Point place = SdkPreferences.getWidgetPosition(activity);
            currentAnimation = (place.x == SIDE_LEFT) ? leftAnimation : rightAnimation;

            // A saved side of -1 overrides the animation chosen above. The widget then starts at
            // the left edge, halfway down.
            if (place.x == -1) {
                layoutParams.x = 0;
                layoutParams.y = screenSize.y / 2;
                currentAnimation = leftAnimation;
            } else {
                // The right side places the window one widget width from the screen's right edge.
                // A saved y outside 0 to screen height falls back to the middle.
                layoutParams.x = (place.x == SIDE_LEFT) ? 0 : screenSize.x - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
                if (place.y < 0 || place.y > screenSize.y) {
                    layoutParams.y = screenSize.y / 2;
                } else {
                    layoutParams.y = place.y;
                }
            }

            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.windowAnimations = R.style.widget_dialog_anim;
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(this, layoutParams);
        } catch (Exception e) {
            Log.e("glink", "[error] addToWindow. " + e.getMessage());
            // Dropping the instance makes isShowing report false, so the next show tries again.
            instance = null;
            return false;
        }

        // floatingButton stays null until an add succeeds, which onTouchEvent checks.
        floatingButton = findViewById(R.id.btremove);
        GlinkSdk.getTheme().applyFloatingButton(floatingButton, R.drawable.gl_icon_home_normal);

        floatingButton.startAnimation(currentAnimation);

        return true;
    }


    @Override
    protected void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }

    @Override
    protected void detachAllViewsFromParent() {
        super.detachAllViewsFromParent();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isAnimating || getVisibility() == View.GONE) {
            return true;
        }

        if (floatingButton == null) {
            return true;
        }

        // Offsets from the last down point. On ACTION_DOWN they still refer to the previous
        // gesture and go unused.
        int dx = (int) (event.getRawX() - touchDownX);
        int dy = (int) (event.getRawY() - touchDownY);

        if (((event.getEventTime() - event.getDownTime()) > LONG_PRESS_MS) && !isLongPressed) {
            if (listener != null) {
                listener.onLongPress();
                isLongPressed = true;
            }
        }
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                floatingButton.clearAnimation();
                floatingButton.invalidate();
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();

                windowStartX = layoutParams.x;
                windowStartY = layoutParams.y;
                break;

            case MotionEvent.ACTION_MOVE:
                // Only the right and bottom edges are clamped. On a 1080 px wide screen with a 150
                // px widget, x stops at 930.
                if (windowStartX + dx > screenSize.x - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal)) {
                    layoutParams.x = screenSize.x - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
                } else {
                    layoutParams.x = windowStartX + dx;
                }

                if (windowStartY + dy > screenSize.y - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal)) {
                    layoutParams.y = screenSize.y - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
                } else {
                    layoutParams.y = windowStartY + dy;
                }

                windowManager.updateViewLayout(this, layoutParams);
                if (listener != null) {
                    listener.onDrag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The target edge depends on where the finger lifts, not on the window's x.
                if (event.getRawX() > screenSize.x / 2) {
                    new MoveTimer(animHandler, SIDE_RIGHT).start();
                } else {
                    new MoveTimer(animHandler, SIDE_LEFT).start();
                }

                if (listener != null) {
                    listener.onTouchUp(event);
                    isLongPressed = false;
                }

                // A release within 40 px of the down point on both axes counts as a click, even
                // though the slide to an edge has already started. The coordinates passed are the
                // window position at release.
                if ((Math.abs(touchDownY - event.getRawY()) < CLICK_SLOP && Math.abs(touchDownX - event.getRawX()) < CLICK_SLOP)
                        && listener != null && isWithinBounds((int) event.getRawX())) {
                    listener.onClick(event, windowStartX + dx, windowStartY + dy);
                }
                break;
        }

        return true;
    }

    private boolean isWithinBounds(int x) {
        return true;
    }

    class MoveTimer extends Timer {
        private TimerTask task;
        private int targetDistance;

        MoveTimer(final Handler handler, final int direction) {
            animatedDistance = 0;
            if (direction == SIDE_RIGHT) {
                // layoutParams.width holds WRAP_CONTENT (-2), so the right target is screen width
                // minus x minus 2. From x = 700 on a 1080 px screen that is 378 px. The left
                // target is x itself.
                targetDistance = screenSize.x - layoutParams.x + (layoutParams.width);
            } else if (direction == SIDE_LEFT) {
                targetDistance = layoutParams.x;
            } else {
                return;
            }

            // Each tick marks the slide as running and queues one step. The timer stops once the
            // handler has covered the target or this widget is no longer the current instance.
            // Because ticks come every millisecond, extra steps can be queued past the target.
            this.task = new TimerTask() {
                @Override
                public void run() {
                    isAnimating = true;
                    Message message = new Message();
                    message.what = direction;
                    message.arg1 = targetDistance;
                    handler.sendMessage(message);

                    if (animatedDistance >= targetDistance || instance != WidgetFloatingLayout.this) {
                        MoveTimer.this.cancel();
                        isAnimating = false;
                    }

                }
            };
        }

        public void start() {
            this.schedule(task, 0, 1);
        }
    }

    public interface DragListener {
        void onLongPress();

        void onTouchUp(MotionEvent event);

        void onClick(MotionEvent event, int x, int y);

        void onDrag(MotionEvent event);
    }

    class FloatingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each message moves the window one moveSpeed step toward msg.what's side and adds
            // that step to animatedDistance. Going left from x = 20 at speed 6, x becomes 14, 8,
            // 2, then -4 clamped to 0 as the distance reaches 24, which starts the left animation.
            int target = msg.arg1;
            // Once animatedDistance exceeds the target, further queued steps move nothing and only
            // restart the side's animation.
            if (animatedDistance > target) {
                if (msg.what == SIDE_LEFT) {
                    currentAnimation = leftAnimation;
                    floatingButton.startAnimation(currentAnimation);
                } else if (msg.what == SIDE_RIGHT) {
                    currentAnimation = rightAnimation;
                    floatingButton.startAnimation(currentAnimation);
                }
                return;
            }

            switch (msg.what) {
                case SIDE_LEFT:
                    int diff = target - animatedDistance;
                    layoutParams.x -= (diff > 0) ? moveSpeed : moveSpeed - diff;

                    if (layoutParams.x < 0) {
                        layoutParams.x = 0;
                    }
                    animatedDistance += moveSpeed;
                    break;
                case SIDE_RIGHT:
                    diff = target - animatedDistance;
                    layoutParams.x += (diff > 0) ? moveSpeed : moveSpeed - diff;

                    // Keeps the whole button on screen, since the right-side target can exceed the
                    // space left.
                    if (layoutParams.x < 0) {
                        layoutParams.x = 0;
                    } else if ((layoutParams.x + floatingButton.getWidth()) > (screenSize.x)) {
                        layoutParams.x = screenSize.x - floatingButton.getWidth();
                    }
                    animatedDistance += moveSpeed;
                    break;
            }

            // A closed widget, even with a new one shown, is no longer in the window.
            if (instance == WidgetFloatingLayout.this) {
                windowManager.updateViewLayout(WidgetFloatingLayout.this, layoutParams);
            }

            // Arrival, or replacement of this widget, starts the edge animation, whose end
            // listener saves the position.
            if (animatedDistance >= target || instance != WidgetFloatingLayout.this) {
                if (msg.what == SIDE_LEFT) {
                    currentAnimation = leftAnimation;
                    floatingButton.startAnimation(currentAnimation);
                } else if (msg.what == SIDE_RIGHT) {
                    currentAnimation = rightAnimation;
                    floatingButton.startAnimation(currentAnimation);
                }
            }
        }
    }
}

/*
 * Shows a transparent full-screen dialog that slides a placeholder view from the touch point to a
 * screen edge or corner, then reveals a floating action menu there and opens it. Only one dialog
 * exists at a time: newInstance builds one only while the static instance is null, and onDismiss
 * clears it. Item clicks go to an outside listener. Closing by background tap, menu collapse or
 * pause reports to the callback. onCreateView measures the screen size, which the direction,
 * position and timing math in onViewCreated depends on.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.clans.fab.AbsFloatingActionMenu;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.SdkPreferences;

public class FloatingMenuDialog extends DialogFragment implements View.OnClickListener {
    /**
     * computeDelay adds up to this many milliseconds on top of ANIM_BASE_DELAY, in proportion to
     * vertical travel.
     */
    private static final int ANIM_DURATION = 200;
    private static final int ANIM_BASE_DELAY = 100;
    /**
     * Singleton guard; while a dialog is alive, newInstance returns null.
     */
    private static FloatingMenuDialog instance;
    private View rootView;
    private MenuCallback callback;
    private View.OnClickListener clickListener;
    /**
     * Screen size in pixels, filled in onCreateView, which runs before onViewCreated and onStart
     * read it.
     */
    private Point screenSize = new Point();
    private Handler handler;

    /**
     * Callers must check for null before showing. The touch point is stored under X and Y and read
     * back in startMenuAnimation.
     */
    static FloatingMenuDialog newInstance(int x, int y) {
        if (instance == null) {
            Bundle args = new Bundle();
            instance = new FloatingMenuDialog();
            args.putInt("X", x);
            args.putInt("Y", y);
            instance.setArguments(args);
            return instance;
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FloatingDialog dg = new FloatingDialog(getActivity(), getTheme());
        Window window = dg.getWindow();
        // Android requires window features to be requested before content is set, so this cannot
        // move to onStart.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        return dg;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        // The window fills the screen with a transparent background. Taps outside the menu land on
        // the root view, whose listener dismisses the dialog.
        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.x = 0;
        wmlp.y = screenSize.y / 2;
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.widget_show_animation);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The menu never outlives a paused activity. The state-loss variant avoids the exception a
        // plain dismiss throws once the activity state has been saved.
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.widget_dialog, container, false);

        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);

        // Created on the UI thread, so the delayed menu.open in startMenuAnimation runs there.
        handler = new Handler();

        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        bindItemClicks(rootView);
        updateVideoVisibility(rootView);
        startMenuAnimation(rootView);
    }

    @Override
    public void onClick(View v) {
        // All four items register this fragment in bindItemClicks. Clicks are passed on only if
        // setClickListener supplied a listener; otherwise they are dropped.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    private void bindItemClicks(View root) {
        if (root == null) {
            return;
        }
        View itemCafe = root.findViewById(R.id.float_item_cafe);
        itemCafe.setOnClickListener(this);

        View itemCapture = root.findViewById(R.id.float_item_capture);
        itemCapture.setOnClickListener(this);

        View itemVideo = root.findViewById(R.id.float_item_video);
        itemVideo.setOnClickListener(this);

        View itemWrite = root.findViewById(R.id.float_item_write);
        itemWrite.setOnClickListener(this);

        // The item icons are drawn on circles of the theme colour.
        for (View item : new View[]{itemCafe, itemCapture, itemVideo, itemWrite}) {
            // Each item is cast to ImageView, so the layout must declare all four as ImageViews.
            GlinkSdk.getTheme().loadFloatingMenuIcon(getResources(), item.getId(), (ImageView) item);
        }
    }

    private void updateVideoVisibility(View root) {
        // The video item shows only when recording is enabled in preferences and the device runs
        // Lollipop or later. GONE also removes it from the menu's layout.
        if (SdkPreferences.isUseRecord(getActivity()) && GlinkSdk.isLollipopOrLater()) {
            root.findViewById(R.id.float_item_video).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.float_item_video).setVisibility(View.GONE);
        }
    }

    /**
     * 펼쳐지는 동작을 수행
     */
    private void startMenuAnimation(final View root) {
        // Slides ani_view from the touch point to the menu's final position, and keeps the real
        // menu GONE until that slide ends. Missing X or Y arguments default to 0.
        final AbsFloatingActionMenu menu = (AbsFloatingActionMenu) root.findViewById(R.id.float_menu);
        final View aniView = root.findViewById(R.id.ani_view);
        GlinkSdk.getTheme().loadFloatingMenuIcon(getResources(), R.id.float_menu, menu.getMenuIconView());

        int touchX = getArguments().getInt("X", 0);
        int touchY = getArguments().getInt("Y", 0);

        // 팝업이 열릴 방향 확인 (상,하,좌,우)
        int direction = computeOpenDirection(touchX, touchY);

        Point startPoint = makePoint(direction, touchX, touchY);
        Point endPoint = computeMenuPosition(direction, touchX, touchY);
        int delay = computeDelay(startPoint.y, endPoint.y);

        menu.setVisibility(View.GONE);
        menu.setOnMenuToggleListener(new AbsFloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Any collapse of the menu closes the whole dialog.
                if (!opened) {
                    dismiss();
                }
            }
        });

        Configuration configuration = getResources().getConfiguration();
        // In portrait, a touch on the right half pins the menu to the right edge. This matches the
        // right-side x that computeMenuPosition returns.
        if (touchX > (screenSize.x / 2) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            menu.setOpenLabel(0);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menu.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        menu.setOpenDirection(direction);
        root.invalidate();

        // TranslateAnimation reads these values as pixel offsets from ani_view's own layout
        // position.
        Animation animation = createSlideAnimation(delay, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Swaps the placeholder for the real menu, then opens it 20 ms later through the
                // handler rather than inside this callback.
                aniView.setVisibility(View.GONE);
                menu.setVisibility(View.VISIBLE);
                // 잠시 후 메뉴를 펼친다
                if (root != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menu.open(true);
                        }
                    }, 20);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        aniView.startAnimation(animation);
        aniView.setVisibility(View.VISIBLE);
    }

    /**
     * 세로 화면: 0(아래쪽 터치), 1(위쪽 터치) / 가로 화면: 2(오른쪽 터치), 3(왼쪽 터치)
     */
    private int computeOpenDirection(int x, int y) {
        // On a 1080x1920 portrait screen, a touch at y = 1500 is below 960, giving direction 0. In
        // landscape 1920x1080, x = 500 is left of 960, giving direction 3.
        Configuration configuration = getResources().getConfiguration();
        int orientation = configuration.orientation;

        int direction;
        // Any other orientation opens downward, using direction 1.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (y > screenSize.y / 2) {
                direction = 0;
            } else {
                direction = 1;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (x > screenSize.x / 2) {
                direction = 2;
            } else {
                direction = 3;
            }
        } else {
            direction = 1;
        }
        return direction;
    }

    /**
     * 내부 로컬값에 해당하는 포인트를 만든다.
     *
     * @param direction 열릴 방향 (사용하지 않음)
     * @param x x
     * @param y y
     */
    private Point makePoint(int direction, int x, int y) {
        Point point = new Point();
        point.x = x;
        point.y = y;
        return point;
    }

    /**
     * 열릴 방향에 따라 메뉴가 놓일 위치를 계산한다
     */
    private Point computeMenuPosition(int direction, int touchX, int touchY) {
        // Returns the menu's top-left corner. Portrait uses the bottom or top corner on the
        // touched side; landscape uses the middle of the right or left edge. With a 150 px widget
        // and 30 px padding on 1080x1920, direction 0 after a right-half touch gives (900, 1740).
        // An unknown direction leaves (0, 0).
        int widgetSize = getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
        int padding = getResources().getDimensionPixelSize(R.dimen.glink_widget_padding);

        Point out = new Point();
        switch (direction) {
            case 0:
                if (touchX > screenSize.x / 2) {
                    out.x = screenSize.x - widgetSize - padding;
                } else {
                    out.x = padding;
                }
                out.y = screenSize.y - widgetSize - padding;
                break;
            case 1:
                if (touchX > screenSize.x / 2) {
                    out.x = screenSize.x - widgetSize - padding;
                } else {
                    out.x = padding;
                }
                out.y = padding;
                break;
            case 2:
                out.x = screenSize.x - widgetSize - padding;
                out.y = (screenSize.y / 2) - (widgetSize / 2);
                break;
            case 3:
                out.x = padding;
                out.y = (screenSize.y / 2) - (widgetSize / 2);
                break;
        }
        return out;
    }

    /**
     * 펼쳐지는 애니메이션 시간을 리턴
     *
     * @param touchY
     * @param targetY
     */
    private int computeDelay(int touchY, int targetY) {
        // Integer arithmetic runs up to the division. For height 1920, touchY 1500 and targetY
        // 1740: diff = 240 * 100 / 960 = 25, so the slide lasts 200 * 25 / 100 + 100 = 150 ms.
        // Travel of half the screen gives 300 ms.
        float diff = Math.abs(touchY - targetY) * 100 / (screenSize.y / 2);
        return (int) (ANIM_DURATION * diff / 100 + ANIM_BASE_DELAY);
    }

    private Animation createSlideAnimation(long duration, int startX, int startY, int endX, int endY) {
        TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
        animation.setStartOffset(0);
        animation.setDuration(duration);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(animation);
        return set;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports the close before clearing the singleton, so the next newInstance call can build
        // a new dialog.
        if (callback != null) {
            callback.onClose();
        }
        instance = null;
        super.onDismiss(dialog);
    }

    void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Plain Dialog subclass whose overrides only defer to Dialog.
     */
    private class FloatingDialog extends Dialog {

        public FloatingDialog(Context context) {
            super(context);
        }

        public FloatingDialog(Context context, int theme) {
            super(context, theme);
        }

        protected FloatingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }


        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
        }
    }

    interface MenuCallback {
        void onClose();
    }
}

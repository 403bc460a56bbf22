package com.naver.glink.android.sdk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.base.ActivityStateUtils;
import com.naver.glink.android.sdk.ui.common.ActivityHelper;
import com.naver.glink.android.sdk.ui.overlay.OverlayController;

/**
 * The SDK screen over the game's activity (API 17 and up): a full-screen dialog showing
 * view_glink, with the content fragment (tabs, write or profile screen) in its child fragment
 * manager. BACK goes back one screen, or closes the SDK on its first screen.
 */
public class GlinkRootFragment extends DialogFragment {

    /**
     * Held only by this instance; a root restored by the system has none.
     */
    private Fragment contentFragment;
    private boolean attachNav;
    /**
     * Survives only as long as this instance. A restored root starts visible again.
     */
    private boolean visible = true;

    private FrameLayout fullscreenLayout;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    public static GlinkRootFragment newInstance(Fragment contentFragment, boolean attachNav) {
        GlinkRootFragment fragment = new GlinkRootFragment();
        fragment.contentFragment = contentFragment;
        fragment.attachNav = attachNav;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent theme, together with the transparent background and no dimming in
        // onCreateDialog, lets the game's activity show through any transparent part of the SDK
        // view.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        // The lock holds while this root exists, and onDestroy undoes it.
        ActivityHelper.lockOrientation(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // BACK first closes a web page's full-screen view, and only then the SDK.
                if (fullscreenLayout != null) {
                    hideFullscreen();
                } else {
                    GlinkSdk.closeGlinkView(getActivity());
                }
            }
        };
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_glink, container, false);
        GlinkSdk.getState().setupViews(getActivity(), view, attachNav);
        OverlayController.setTransparentMode(getActivity(), false);
        OverlayController.applyTransparency(getActivity(), view, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on first creation. After a restore the child fragment manager brings back its own
        // fragments, and the restored root has no contentFragment anyway.
        if (savedInstanceState == null && contentFragment != null) {
            ActivityStateUtils.showRoot(getActivity(), contentFragment, getChildFragmentManager());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Stretched to the whole screen on every start, since a dialog window otherwise wraps its
        // content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The dialog shows itself on every start; a root hidden by dismissGlink stays hidden.
        if (!visible) {
            getDialog().hide();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the orientation lock taken in onCreate and setVisible.
        ActivityHelper.restore(getActivity());
        super.onDestroy();
    }

    /**
     * Hides or shows the SDK screen, keeping its fragments and their state.
     */
    public void setVisible(boolean visible) {
        // Kept even when there is no dialog yet, so that onStart can apply it later.
        this.visible = visible;
        if (visible) {
            // Showing locks the orientation again. Hiding leaves the lock as it is.
            ActivityHelper.lockOrientation(getActivity());
        }
        if (getDialog() == null) {
            return;
        }
        if (visible) {
            getDialog().show();
        } else {
            getDialog().hide();
        }
    }

    /**
     * Shows a web page's full-screen view (e.g. an HTML5 video) over the whole SDK screen until
     * hideFullscreen or BACK.
     */
    public void showFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one full-screen view at a time: the earlier one is closed and its page told first.
        if (fullscreenLayout != null) {
            hideFullscreen();
        }
        ViewGroup root = (ViewGroup) getView();
        if (root == null) {
            // With no view to cover, the page is told at once that its full-screen view is gone.
            callback.onCustomViewHidden();
            return;
        }

        fullscreenLayout = new FrameLayout(getActivity());
        fullscreenLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.shell_fullscreen_background));
        // Clickable so that taps do not fall through to the SDK views beneath.
        fullscreenLayout.setClickable(true);
        fullscreenLayout.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added as the root's last child, so it draws over every other view.
        root.addView(fullscreenLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenCallback = callback;
    }

    public void hideFullscreen() {
        if (fullscreenLayout == null) {
            return;
        }

        // The fields are cleared before the callback runs, so a callback that leads back here
        // finds nothing left to hide.
        fullscreenLayout.removeAllViews();
        ((ViewGroup) fullscreenLayout.getParent()).removeView(fullscreenLayout);
        fullscreenLayout = null;

        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    /**
     * A video player gone full screen shows on the activity itself, so the SDK screen steps aside
     * until the player leaves full screen.
     */
    public void setFullscreen(boolean on, View targetView) {
        // Does nothing while setVisible(false) holds, so a player leaving full screen never brings
        // back a hidden SDK screen.
        if (getDialog() == null || !visible) {
            return;
        }
        if (on) {
            getDialog().hide();
        } else {
            getDialog().show();
        }
    }
}

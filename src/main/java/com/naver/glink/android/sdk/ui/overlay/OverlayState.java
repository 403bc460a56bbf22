package com.naver.glink.android.sdk.ui.overlay;

import android.app.FragmentManager;

import com.naver.glink.android.sdk.GlinkSdk;

/**
 * Where the SDK screen stands.
 */
public class OverlayState {

    /**
     * True when the SDK shows its first screen, with nothing pushed over it.
     */
    public static boolean isRootScreen() {
        FragmentManager fragmentManager = GlinkSdk.getGlinkFragmentManager(GlinkSdk.getCurrentActivity());
        // No fragment manager also counts as the root screen.
        return fragmentManager == null || fragmentManager.getBackStackEntryCount() == 0;
    }
}

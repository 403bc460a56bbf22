package com.naver.glink.android.sdk.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment moves of the SDK screen: the content fragment (tabs, write or profile screen) sits in
 * the content frame of view_glink under its class name as tag; screens pushed over it go on the
 * back stack of the same fragment manager.
 */
public class ActivityStateUtils {

    /**
     * null until the SDK records a state in this process; true while the SDK UI is hidden but
     * still attached.
     */
    private static Boolean hidden;

    /**
     * Stores the hidden flag as given. After the first call in a process, isProcessRestarted is
     * false until the process ends.
     */
    public static void setShown(boolean hidden) {
        ActivityStateUtils.hidden = hidden;
    }

    /**
     * True when the SDK has recorded no state in this process, that is when its fragments are
     * being restored by the system after the process was killed rather than attached by the SDK.
     */
    public static boolean isProcessRestarted() {
        return hidden == null;
    }

    /**
     * Puts the first content fragment into the content frame.
     */
    public static void showRoot(Activity activity, Fragment fragment, FragmentManager fragmentManager) {
        // This add is not on the back stack, so goBack with no entries closes the SDK instead of
        // popping it.
        fragmentManager.beginTransaction()
                .add(R.id.glink_touchi_layout, fragment, fragment.getClass().getName())
                .commit();
    }

    /**
     * Pushes a screen (e.g. the write screen) over the current content; goBack returns to it.
     */
    public static void pushFragment(Activity activity, Fragment fragment) {
        FragmentManager fragmentManager = GlinkSdk.getGlinkFragmentManager(activity);
        // Without the SDK fragment manager nothing is pushed.
        if (fragmentManager == null) {
            return;
        }

        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The current content is hidden rather than replaced, so popping the entry removes the
        // pushed screen and shows the old one again with its state kept.
        Fragment current = fragmentManager.findFragmentById(R.id.glink_touchi_layout);
        if (current != null) {
            transaction.hide(current);
        }
        // The class name is also the back stack name, so popBackStackTo with that class name
        // returns here.
        transaction.add(R.id.glink_touchi_layout, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Pops the top screen of the SDK; with nothing left to pop, the SDK is closed.
     */
    public static void goBack(Activity activity) {
        FragmentManager fragmentManager = GlinkSdk.getGlinkFragmentManager(activity);
        // A missing fragment manager also closes the SDK.
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            GlinkSdk.detachGlinkSafely(activity);
        }
    }

    /**
     * Pops the back stack down to and including the entry named tag.
     */
    public static void popBackStackTo(Activity activity, FragmentManager fragmentManager, String tag) {
        if (activity.isFinishing()) {
            return;
        }
        // A tag that is not on the back stack pops nothing.
        fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Back stack entry names, oldest first; empty without a fragment manager.
     */
    public static List<String> getBackStackNames(FragmentManager fragmentManager) {
        List<String> names = new ArrayList<>();
        if (fragmentManager == null) {
            return names;
        }
        // Index 0 is the bottom entry, which is why the list runs oldest first.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            names.add(fragmentManager.getBackStackEntryAt(i).getName());
        }
        return names;
    }

    /**
     * Takes every SDK fragment out of the fragment manager: pushed screens, tab contents and the
     * content fragment.
     */
    public static void removeAll(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }

        // A null name with the inclusive flag pops every entry now, not later. The frame's top
        // fragment is then the content fragment rather than a pushed screen.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        TabNavigator.clearTabFragments(fragmentManager);
        Fragment content = fragmentManager.findFragmentById(R.id.glink_touchi_layout);
        if (content != null) {
            // This commit is queued, so the content is still attached when the method returns.
            fragmentManager.beginTransaction().remove(content).commit();
        }
    }
}

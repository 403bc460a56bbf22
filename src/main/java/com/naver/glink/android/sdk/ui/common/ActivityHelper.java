package com.naver.glink.android.sdk.ui.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * While the SDK screen is up, the game's activity keeps the orientation the SDK layout was
 * measured for (ViewSize); restore gives the activity back its own setting.
 */
public class ActivityHelper {

    /**
     * Marks that nothing is saved; MIN_VALUE is none of the orientation constants.
     */
    private static final int NOT_SAVED = Integer.MIN_VALUE;
    private static int savedOrientation = NOT_SAVED;

    public static void lockOrientation(Activity activity) {
        // Saved only on the first lock, so locking twice keeps the activity's own setting instead
        // of LOCKED.
        if (savedOrientation == NOT_SAVED) {
            savedOrientation = activity.getRequestedOrientation();
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void restore(Activity activity) {
        if (savedOrientation == NOT_SAVED) {
            return;
        }
        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = NOT_SAVED;
    }
}

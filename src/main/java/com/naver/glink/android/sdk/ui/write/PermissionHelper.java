package com.naver.glink.android.sdk.ui.write;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks for the screens that pick files. The answer to a request arrives in
 * the fragment's onRequestPermissionsResult.
 */
public class PermissionHelper {

    public static boolean hasPermissions(Fragment fragment, String[] permissions) {
        // A fragment with no activity counts as lacking the permissions. An empty array counts as
        // having all of them.
        if (fragment.getActivity() == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Fragment fragment, int requestCode, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The answer arrives later, through the fragment's onRequestPermissionsResult.
            fragment.requestPermissions(permissions, requestCode);
        } else {
            // Before Android 6 permissions are granted at install, so the answer is known at once.
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                // With no activity, each permission is reported as denied.
                grantResults[i] = fragment.getActivity() != null
                        && ContextCompat.checkSelfPermission(fragment.getActivity(), permissions[i]) == PackageManager.PERMISSION_GRANTED
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // Called before requestPermissions returns, so the caller must be ready for the answer
            // during this call.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * True only when every permission was granted; an empty answer (a cancelled request) is not.
     */
    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

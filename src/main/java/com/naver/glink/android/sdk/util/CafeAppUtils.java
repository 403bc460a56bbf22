/*
 * Opens URLs and member profiles in the cafe app through Android intents, falling back to the
 * store when a target cannot be resolved. openMemberProfile checks for the app with a bare
 * custom-scheme intent and offers installation in a confirm dialog when the app is absent.
 * Otherwise it builds a custom-scheme URI carrying the primary server's cafe id and the member id.
 * Every launch here goes through startIntentOrMarket, which starts an intent only after
 * canResolveIntent finds a default activity for it.
 */
package com.naver.glink.android.sdk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.DialogHelper;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CafeAppUtils {

    public static void openMemberProfile(Activity activity, String memberId) {
        if (!isCafeAppInstalled(activity)) {
            // The install offer runs only if the user confirms, and the method returns without
            // opening the profile either way.
            DialogHelper.showConfirm(
                    activity.getFragmentManager(),
                    activity.getString(R.string.cafe_app_install_confirm_message),
                    new DialogHelper.ConfirmDialogListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog, int which) {
                            installCafeApp(activity);
                        }
                    });
            return;
        }

        final Map<String, String> params = new HashMap<>();

        // The cafe id comes from the SDK config, so GlinkSdk must be configured before this runs.
        params.put("cafeId", String.valueOf(GlinkSdk.getConfig().primaryServer.cafeId));
        params.put("memberId", memberId);

        Intent intent = buildCafeIntent("memberprofile", params);
        startIntentOrMarket(activity, intent);
    }

    public static void openUrl(Activity activity, String url){

        if(url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Adding BROWSABLE and clearing the component and selector makes the parsed intent
                // resolve only by its action, data and categories, not by a component named inside
                // the URL.
                intent.setComponent(null);
                intent.setSelector(null);
                startIntentOrMarket(activity, intent);
            } catch (URISyntaxException e) {
                // A malformed intent URL is only logged, and nothing is opened.
                Log.d("CafeAppUtils", e.toString());
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startIntentOrMarket(activity, intent);
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * Starts the intent if some activity resolves it. Otherwise opens the market page for the
     * intent's package; when no package is set, nothing is opened.
     */
    public static void startIntentOrMarket(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (canResolveIntent(context, intent)) {
            context.startActivity(intent);
        } else if (intent.getPackage() != null) {
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage()));
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                Log.d("CafeAppUtils", e.toString());
            }
        }
    }

    private static void installCafeApp(Context context) {
        // If nothing resolves this market URI, startIntentOrMarket opens nothing, because the
        // intent carries no package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.navercafe"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startIntentOrMarket(context, intent);
    }

    private static boolean isCafeAppInstalled(Context context) {
        PackageManager manager = context.getPackageManager();
        // Any default activity for the bare scheme URI counts as the app being installed.
        List<ResolveInfo> info = manager.queryIntentActivities(createCafeAppIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return info.size() > 0;
    }

    private static Intent createCafeAppIntent() {
        return buildCafeIntent("", null);
    }

    private static Intent buildCafeIntent(String action, Map<String, String> params) {
        String paramQuery = "";

        if (params != null) {
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> item : params.entrySet()) {
                // The first pair gets '?' and later ones get '&', so action "memberprofile" with
                // cafeId=12 and memberId=ab yields memberprofile?cafeId=12&memberId=ab after the
                // scheme; the pair order follows the map's iteration order.
                final char delimiter = sb.length() == 0 ? '?' : '&';
                sb.append(delimiter)
                        .append(item.getKey())
                        .append("=")
                        .append(item.getValue());
            }
            paramQuery = sb.toString();
        }

        Uri uri = Uri.parse("navercafe://" + action + paramQuery);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}

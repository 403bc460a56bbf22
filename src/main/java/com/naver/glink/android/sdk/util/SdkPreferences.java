/*
 * Reads and writes the SDK's persisted settings in one private SharedPreferences file: channel
 * code, recent search queries, the game user and the id last synced for it, widget, record and
 * close flags, and the widget position. Every setter saves with apply, which writes to disk
 * asynchronously. Search history is stored as a comma-joined list of StringListCodec-encoded
 * entries, newest first and capped at MAX_QUERY_HISTORY.
 */
package com.naver.glink.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SdkPreferences {
    /**
     * These key strings are what is stored on the device, so changing one leaves values saved
     * under the old key unread.
     */
    private static final String CHANNEL_CODE_KEY = "pref_channel_code";
    private static final String QUERY_HISTORIES_KEY = "pref_query_histories";
    private static final String GAME_USER_ID_KEY = "pref_game_user_id";
    private static final String GAME_USER_FIELD_NAME_KEY = "pref_game_user_filed_name";
    private static final String SYNCED_GAME_USER_ID_KEY = "pref_synced_game_user_id";
    private static final String TRANSPARENTABLE_KEY = "pref_transparentable";
    private static final String WIDGET_SHOW_KEY = "pref_widget_show";
    private static final String WIDGET_POSITION_X_KEY = "pref_widget_position_x";
    private static final String WIDGET_POSITION_Y_KEY = "pref_widget_position_y";
    private static final String USE_RECORD_KEY = "pref_use_record";
    private static final String USE_CLOSE_KEY = "pref_use_close";
    private static final int MAX_QUERY_HISTORY = 20;

    public static void setChannelCode(Context context, String code) {
        // The channel code and synced id accessors tolerate a null context; every other accessor
        // needs a non-null one.
        if(context == null){
            return;
        }

        getPrefs(context)
                .edit()
                .putString(CHANNEL_CODE_KEY, code)
                .apply();
    }

    public static String getChannelCode(Context context) {
        if (context == null) {
            return null;
        }

        return getPrefs(context).getString(CHANNEL_CODE_KEY, null);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("cafeSdk", Context.MODE_PRIVATE);
    }

    public static List<String> getQueryHistories(Context context) {
        // The string is split on commas before decoding; an absent key gives an empty string and
        // so an empty list.
        final List<String> list = Arrays.asList(TextUtils.split(getPrefs(context).getString(QUERY_HISTORIES_KEY, ""), ","));
        return StringListCodec.decode(list);
    }

    public static void addQueryHistory(Context context, String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }

        // A mutable copy is needed before the remove and add below.
        List<String> histories = new ArrayList<>(SdkPreferences.getQueryHistories(context));

        // Removing first moves a repeated query to the front instead of adding a duplicate; for
        // example, [b, a, c] plus "a" becomes [a, b, c].
        histories.remove(query);
        histories.add(0, query);

        // Trimming keeps the MAX_QUERY_HISTORY most recent entries.
        if (histories.size() > MAX_QUERY_HISTORY) {
            histories = histories.subList(0, MAX_QUERY_HISTORY);
        }

        getPrefs(context)
                .edit()
                .putString(QUERY_HISTORIES_KEY, TextUtils.join(",", StringListCodec.encode(histories)))
                .apply();
    }

    public static void removeQueryHistory(Context context, String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }

        List<String> histories = new ArrayList<>(SdkPreferences.getQueryHistories(context));
        // Only the first equal entry is removed, and the list is written back even when nothing
        // matched.
        histories.remove(query);

        getPrefs(context)
                .edit()
                .putString(QUERY_HISTORIES_KEY, TextUtils.join(",", StringListCodec.encode(histories)))
                .apply();
    }

    public static void setGameUser(Context context, GameUserInfo userInfo) {
        // Passing null clears both values, since putString with a null value removes the key.
        getPrefs(context)
                .edit()
                .putString(GAME_USER_ID_KEY, userInfo == null ? null : userInfo.userId)
                .putString(GAME_USER_FIELD_NAME_KEY, userInfo == null ? null : userInfo.fieldName)
                .apply();
    }

    public static GameUserInfo getGameUser(Context context) {
        // A missing user id reads as "", and a missing or empty field name falls back to a fixed
        // default label.
        String userId = getPrefs(context).getString(GAME_USER_ID_KEY, "");
        String fieldName = getPrefs(context).getString(GAME_USER_FIELD_NAME_KEY, "");
        if(TextUtils.isEmpty(fieldName)){
            fieldName = "게임 ID";
        }

        return new GameUserInfo(userId, fieldName);
    }

    public static void setSyncedGameUserId(Context context, String userId) {
        if (context == null) {
            return;
        }

        getPrefs(context)
                .edit()
                .putString(SYNCED_GAME_USER_ID_KEY, userId)
                .apply();
    }

    public static String getSyncedGameUserId(Context context) {
        if (context == null) {
            return null;
        }

        return getPrefs(context).getString(SYNCED_GAME_USER_ID_KEY, null);
    }

    public static void setTransparentable(Context context, boolean allow) {
        getPrefs(context)
                .edit()
                .putBoolean(TRANSPARENTABLE_KEY, allow)
                .apply();
    }

    public static boolean isTransparentable(Context context) {
        // Transparency and widget visibility default to true when never set; the record and close
        // flags default to false.
        return getPrefs(context).getBoolean(TRANSPARENTABLE_KEY, true);
    }

    public static void setWidgetShow(Context context, boolean show) {
        getPrefs(context)
                .edit()
                .putBoolean(WIDGET_SHOW_KEY, show)
                .apply();
    }

    public static boolean isWidgetShown(Context context) {
        return getPrefs(context).getBoolean(WIDGET_SHOW_KEY, true);
    }

    public static void setUseRecord(Context context, boolean enable) {
        getPrefs(context)
                .edit()
                .putBoolean(USE_RECORD_KEY, enable)
                .apply();
    }

    public static boolean isUseRecord(Context context) {
        return getPrefs(context).getBoolean(USE_RECORD_KEY, false);
    }

    public static void setUseClose(Context context, boolean enable) {
        getPrefs(context)
                .edit()
                .putBoolean(USE_CLOSE_KEY, enable)
                .apply();
    }

    public static boolean isUseClose(Context context) {
        return getPrefs(context).getBoolean(USE_CLOSE_KEY, false);
    }

    public static void setWidgetPosition(Context context, int x, int y) {
        getPrefs(context)
                .edit()
                .putInt(WIDGET_POSITION_X_KEY, x)
                .putInt(WIDGET_POSITION_Y_KEY, y)
                .apply();
    }

    public static Point getWidgetPosition(Context context) {
        Point position = new Point();
        // A coordinate that was never stored reads as -1.
        position.x = getPrefs(context).getInt(WIDGET_POSITION_X_KEY, -1);
        position.y = getPrefs(context).getInt(WIDGET_POSITION_Y_KEY, -1);
        return position;
    }

    /**
     * Immutable pair of a game user id and the label shown for that id's field.
     */
    public static class GameUserInfo {
        public final String userId;
        public final String fieldName;

        public GameUserInfo(String userId, String fieldName) {
            this.userId = userId;
            this.fieldName = fieldName;
        }

        public boolean isSyncedWith(Context context) {
            // An empty user id counts as synced; otherwise it must equal the stored synced id,
            // which reads as null for a null context, so a non-empty id then counts as unsynced.
            return TextUtils.isEmpty(userId) || TextUtils.equals(userId, SdkPreferences.getSyncedGameUserId(context));
        }
    }
}

/*
 * Keeps at most one game listener per event kind in static fields and forwards SDK events to them.
 * Setting a listener replaces the one before it, and null clears it. The fields are static, so one
 * setting serves every activity until it is changed. The setters and the shown/hidden senders are
 * package-private, while the other senders are public for code in other packages. Each sender
 * checks its field first, so firing an event with no listener set does nothing.
 */
package com.naver.glink.android.sdk;

/**
 * Holds the listeners that the game sets through Glink and fires them.
 */
public class Broadcaster {
    /**
     * Read afresh on each send, so a listener set between two events gets the next one.
     */
    private static Glink.OnJoinedListener onJoinedListener;
    private static Glink.OnPostedArticleListener onPostedArticleListener;
    private static Glink.OnPostedCommentListener onPostedCommentListener;
    private static Glink.OnWidgetScreenshotClickListener onWidgetScreenshotClickListener;
    private static Glink.OnRecordFinishListener onRecordFinishListener;
    private static Glink.OnVotedListener onVotedListener;
    private static Glink.OnSdkStartedListener onSdkStartedListener;
    private static Glink.OnSdkStoppedListener onSdkStoppedListener;
    private static Glink.OnClickAppSchemeBannerListener onClickAppSchemeBannerListener;

    static void setOnJoinedListener(Glink.OnJoinedListener listener) {
        onJoinedListener = listener;
    }

    static void setOnPostedArticleListener(Glink.OnPostedArticleListener listener) {
        onPostedArticleListener = listener;
    }

    static void setOnPostedCommentListener(Glink.OnPostedCommentListener listener) {
        onPostedCommentListener = listener;
    }

    static void setOnWidgetScreenshotClickListener(Glink.OnWidgetScreenshotClickListener listener) {
        onWidgetScreenshotClickListener = listener;
    }

    static void setOnRecordFinishListener(Glink.OnRecordFinishListener listener) {
        onRecordFinishListener = listener;
    }

    static void setOnVotedListener(Glink.OnVotedListener listener) {
        onVotedListener = listener;
    }

    static void setOnSdkStartedListener(Glink.OnSdkStartedListener listener) {
        onSdkStartedListener = listener;
    }

    static void setOnSdkStoppedListener(Glink.OnSdkStoppedListener listener) {
        onSdkStoppedListener = listener;
    }

    static void setOnClickAppSchemeBannerListener(Glink.OnClickAppSchemeBannerListener listener) {
        onClickAppSchemeBannerListener = listener;
    }

    /**
     * Forwards to onSdkStarted. Nothing is counted or remembered, so a listener set later does not
     * hear an earlier start.
     */
    static void sendShown() {
        if (onSdkStartedListener != null) {
            onSdkStartedListener.onSdkStarted();
        }
    }

    static void sendHidden() {
        if (onSdkStoppedListener != null) {
            onSdkStoppedListener.onSdkStopped();
        }
    }

    /**
     * Only reports to the game: it forwards to onJoined and performs no join itself.
     */
    public static void onJoinRequested() {
        if (onJoinedListener != null) {
            onJoinedListener.onJoined();
        }
    }

    /**
     * Passes the three values through unchanged, in the same order.
     */
    public static void notifyArticleWritten(int menuId, int articleId, int videoCount) {
        if (onPostedArticleListener != null) {
            onPostedArticleListener.onPostedArticle(menuId, articleId, videoCount);
        }
    }

    public static void notifyCommentWritten(int articleId) {
        if (onPostedCommentListener != null) {
            onPostedCommentListener.onPostedComment(articleId);
        }
    }

    public static void notifyVoteSuccess(int index) {
        if (onVotedListener != null) {
            onVotedListener.onVoted(index);
        }
    }

    public static void notifyScreenshotClick() {
        if (onWidgetScreenshotClickListener != null) {
            onWidgetScreenshotClickListener.onScreenshotClick();
        }
    }

    public static void notifyRecordFinished(String path) {
        if (onRecordFinishListener != null) {
            onRecordFinishListener.onRecordFinished(path);
        }
    }

    /**
     * Only hands the scheme to the game; when no listener is set, the banner click goes nowhere.
     */
    public static void openScheme(String appScheme) {
        if (onClickAppSchemeBannerListener != null) {
            onClickAppSchemeBannerListener.onClickAppSchemeBanner(appScheme);
        }
    }
}

package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.naver.glink.android.sdk.configure.WidgetTheme;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.util.SdkPreferences;

/**
 * Static entry point for the host app; every call forwards to GlinkSdk, LoginManager or
 * Broadcaster and keeps no state of its own.
 */
public class Glink {

  //<editor-fold desc='init'>
  public static void init(Activity activity, String clientId, String clientSecret, int cafeId) {
    GlinkSdk.init(activity, clientId, clientSecret, cafeId);
  }

  public static void initGlobal(Activity activity, String clientId, int communityId, String defaultChannelCode) {
    GlinkSdk.initWithLanguage(activity, clientId, communityId, defaultChannelCode);
  }
  //</editor-fold>

  //<editor-fold desc='Config'>
  public static void setChannelCode(String channelCode) {
    // Writes the code to preferences through the current SDK activity; getChannelCode reads it
    // back from there through the config.
    SdkPreferences.setChannelCode(GlinkSdk.getCurrentActivity(), channelCode);
  }

  public static String getChannelCode() {
    return GlinkSdk.getConfig().getChannelCode();
  }

  public static void setThemeColor(String themeColorCSSString) {
    // With no tab background given, the tab background defaults to "#44484e".
    GlinkSdk.setTheme(new WidgetTheme(themeColorCSSString, "#44484e"));
  }

  public static void setThemeColor(String themeColorCSSString, String tabBackgroundColorCSSString) {
    GlinkSdk.setTheme(new WidgetTheme(themeColorCSSString, tabBackgroundColorCSSString));
  }
  //</editor-fold>

  //<editor-fold desc='Tab 이동'>
  //<editor-fold desc='Tab Type으로 이동 (빠른 이동)'>
  public static void startHome(Activity activity) {
    GlinkSdk.openTab(activity, Tab.Type.HOME);
  }

  public static void startNotice(Activity activity) {
    GlinkSdk.openTab(activity, Tab.Type.NOTICE);
  }

  public static void startEvent(Activity activity) {
    GlinkSdk.openTab(activity, Tab.Type.EVENT);
  }
  //</editor-fold>

  //<editor-fold desc='menu로 이동'>
  public static void startMenu(Activity activity) {
    GlinkSdk.openTab(activity, Tab.Type.MENU);
  }

  public static void startMenu(Activity activity, int menuId) {
    GlinkSdk.openTabById(activity, menuId);
  }
  //</editor-fold>

  //<editor-fold desc='profile로 이동'>
  public static void startProfile(Activity activity) {
    GlinkSdk.openTab(activity, Tab.Type.PROFILE);
  }
  //</editor-fold>

  //<editor-fold desc='article로 이동'>
  public static void startArticle(Activity activity, int articleId) {
    GlinkSdk.openTabAt(activity, articleId);
  }
  //</editor-fold>
  //</editor-fold>

  //<editor-fold desc='Widget'>
  public static void startWidget(Activity activity) {
    GlinkSdk.showFloating(activity);
  }
  //</editor-fold>

  //<editor-fold desc='Write'>
  //<editor-fold desc='Image Write'>
  public static void startImageWrite(Activity activity, int menuId, String subject, String text, String imageUri) {
    GlinkSdk.writeArticleWithImage(activity, menuId, subject, text, imageUri);
  }
  //</editor-fold>

  //<editor-fold desc='Video Write'>
  public static void startVideoWrite(Activity activity, int menuId, String subject, String text, String videoUri) {
    GlinkSdk.writeArticleWithVideo(activity, menuId, subject, text, videoUri);
  }
  //</editor-fold>

  //<editor-fold desc='일반 글쓰기'>
  public static void startWrite(Activity activity, int menuId, String subject, String text) {
    GlinkSdk.writeArticleQuick(activity, menuId, subject, text);
  }
  //</editor-fold>
  //</editor-fold>

  //<editor-fold desc='Config'>
  //<editor-fold desc='로그인 유저 아이디 세팅'>
  public static void syncGameUserId(Activity activity, String gameUserId) {
    // Only the game user id is passed; the third argument is always null here.
    GlinkSdk.setLoginUser(activity, gameUserId, null);
  }
  //</editor-fold>

  //<editor-fold desc='투명(transparentable) 설정'>
  public static void setTransparentable(Activity activity, boolean isTransparentable) {
    GlinkSdk.setTransparentable(activity, isTransparentable);
  }
  //</editor-fold>

  //<editor-fold desc='sdk unload시 위젯 표시 설정'>
  public static void showWidgetWhenUnloadSdk(Activity activity, boolean show) {
    GlinkSdk.showWidgetWhenUnloadSdk(activity, show);
  }
  //</editor-fold>

  //<editor-fold desc='위젯 내림'>
  public static void stopWidget(Activity activity) {
    GlinkSdk.hideFloating(activity);
  }
  //</editor-fold>

  //<editor-fold desc='video record 사용/미사용 설정'>
  public static void setUseVideoRecord(Activity activity, boolean use) {
    GlinkSdk.setUseVideoRecord(activity, use);
  }
  //</editor-fold>

  //<editor-fold desc='X 버튼 Back or Close 설정'>
  public static void setXButtonTypeClose(Activity activity, boolean use) {
    GlinkSdk.setXButtonTypeClose(activity, use);
  }
  //</editor-fold>
  //</editor-fold>

  //<editor-fold desc='Utils'>
  //<editor-fold desc='Glink View 보여지는 중인지'>
  public static boolean isShowGlink(Activity activity) {
    return GlinkSdk.isGlinkShown(activity);
  }
  //</editor-fold>

  //<editor-fold desc='Stop'>
  public static void stop(Activity activity) {
    GlinkSdk.detachGlinkSafely(activity);
  }
  //</editor-fold>

  //<editor-fold desc='Pop Back Stack'>
  public static void popBackStack(Activity activity) {
    GlinkSdk.closeGlinkView(activity);
  }
  //</editor-fold>

  //<editor-fold desc='Login'>

  /**
   * 로그인 창을 연다
   *
   * @param onLoggedInListener 로그인 결과 리스너
   */
  public static void login(final Activity activity, OnLoggedInListener onLoggedInListener) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LoginManager.login(activity, onLoggedInListener);
      }
    });
  }

  /**
   * 로그아웃한다
   */
  public static void logout(final Activity activity) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LoginManager.logout(activity);
      }
    });
  }

  /**
   * Unlike login and logout, this runs on the caller's thread and uses the passed activity
   * directly.
   */
  public static boolean isLogin(Activity activity) {
    return LoginManager.isLoggedIn(activity);
  }
  //</editor-fold>

  //<editor-fold desc='getAndroidVersion'>
  public static int getAndroidVersion() {
    return Build.VERSION.SDK_INT;
  }
  //</editor-fold>
  //</editor-fold>

  // callbacks
  //<editor-fold desc='setOnJoinedListener'>
  public interface OnJoinedListener {
    void onJoined();
  }

  public static void setOnJoinedListener(OnJoinedListener onJoinedListener) {
    Broadcaster.setOnJoinedListener(onJoinedListener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnPostedArticleListener'>
  public interface OnPostedArticleListener {
    /**
     * @param boardId          게시판id
     * @param articleId        글 id
     */
    void onPostedArticle(int boardId, int articleId, int videoCount);
  }

  public static void setOnPostedArticleListener(OnPostedArticleListener onPostedArticleListener) {
    Broadcaster.setOnPostedArticleListener(onPostedArticleListener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnPostedCommentListener'>
  public interface OnPostedCommentListener {
    void onPostedComment(int articleId);
  }

  public static void setOnPostedCommentListener(OnPostedCommentListener onPostedCommentListener) {
    Broadcaster.setOnPostedCommentListener(onPostedCommentListener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnWidgetScreenshotClickListener'>
  public interface OnWidgetScreenshotClickListener {
    void onScreenshotClick();
  }

  public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener onWidgetScreenshotClickListener) {
    Broadcaster.setOnWidgetScreenshotClickListener(onWidgetScreenshotClickListener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnRecordFinishListener'>
  public interface OnRecordFinishListener {
    void onRecordFinished(String path);
  }

  public static void setOnRecordFinishListener(OnRecordFinishListener onRecordFinishListener) {
    Broadcaster.setOnRecordFinishListener(onRecordFinishListener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnVotedListener'>
  public interface OnVotedListener {
    void onVoted(int index);
  }

  public static void setOnVotedListener(OnVotedListener listener) {
    Broadcaster.setOnVotedListener(listener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnSdkStartedListener'>
  public interface OnSdkStartedListener {
    void onSdkStarted();
  }

  public static void setOnSdkStartedListener(OnSdkStartedListener onSdkStartedListener) {
    Broadcaster.setOnSdkStartedListener(onSdkStartedListener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnSdkStoppedListener'>
  public interface OnSdkStoppedListener {
    void onSdkStopped();
  }

  public static void setOnSdkStoppedListener(OnSdkStoppedListener onSdkStoppedListener) {
    Broadcaster.setOnSdkStoppedListener(onSdkStoppedListener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnClickAppSchemeBannerListener (배너 클릭시)'>
  public interface OnClickAppSchemeBannerListener {
    void onClickAppSchemeBanner(String appScheme);
  }

  public static void setOnClickAppSchemeBannerListener(OnClickAppSchemeBannerListener onClickAppSchemeBannerListener) {
    Broadcaster.setOnClickAppSchemeBannerListener(onClickAppSchemeBannerListener);
  }
  //</editor-fold>

  //<editor-fold desc='setOnLoggedInListener'>
  public interface OnLoggedInListener {
    void onLoggedIn(boolean success);
  }
  //</editor-fold>

  //<editor-fold desc='유틸 함수들'>
  public static boolean checkPermission(Context context, String permission) {
    // A null context yields false instead of throwing.
    return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
  //</editor-fold>
}

/*
 * Static entry point that a host activity uses to configure the SDK and to open its tab, write and
 * profile screens over the activity's content, or to hide them again. The two init methods build
 * the shared SdkConfig, and initWithLanguage may later refresh its server hosts from an
 * asynchronous request. Each open and write method ends in showGlink, which moves to the UI thread
 * and attaches one of two things: an inflated view below API 17, or a root fragment tagged
 * "glink.root.fragment" from API 17 on. detachGlink removes that root, while dismissGlink only
 * hides it so that showGlinkFragment can reveal it again. The last activity passed in is kept
 * weakly and backs the string, resource, permission and channel helpers.
 */
package com.naver.glink.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.configure.ConfigLoader;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;
import com.naver.glink.android.sdk.configure.SdkConfig;
import com.naver.glink.android.sdk.configure.WidgetTheme;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.GlinkRootFragment;
import com.naver.glink.android.sdk.ui.common.ActivityHelper;
import com.naver.glink.android.sdk.ui.base.ActivityStateUtils;
import com.naver.glink.android.sdk.ui.base.LoadingIndicator;
import com.naver.glink.android.sdk.ui.floating.FloatingController;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.tabs.TabsFragment;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.util.ActivityUtils;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.SdkPreferences;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 글린 SDK 인터페이스 클래스
 */
public class GlinkSdk {

    private static final String LOG_TAG = "Glink";

    /**
     * A weak reference does not keep the activity from being garbage-collected. It is set by both
     * inits, showGlink and showWriteScreen, and read only through getCurrentActivity, which yields
     * null once the activity is gone.
     */
    private static WeakReference<Activity> activityRef;

    /**
     * Null until an init call, and set back to null by reset. getConfig substitutes a default
     * while it is null. Each init starts its builder from the current value through
     * SdkConfig.toBuilder.
     */
    private static SdkConfig config;
    private static WidgetTheme theme;
    /**
     * Taken each time attachGlink builds a new root. getState substitutes ViewSize.create() while
     * it is null.
     */
    private static ViewSize state;

    /**
     * Clears only the config; the stored activity, the theme and the view state keep their values.
     */
    public static void reset() {
        config = null;
    }

    /**
     * 글린 sdk 초기화
     */
    public static void init(Activity activity, String clientId, String clientSecret, int cafeId) {

        // Must come first: getString below reads the version string through the stored activity
        // and returns "" without it.
        setActivity(activity);

        // The version string depends on the activity stored above and the server list comes from
        // the activity's resources. This init sets the primary endpoint with both a client id and
        // a secret.
        config = SdkConfig.toBuilder(config)
                .setVersion(getString(R.string.plug_sdk_version))
                .setPhase(SdkBuildPhase.from(activity))
                .setServers(ConfigLoader.loadServers(activity.getResources()))
                .setPrimaryServer(new SdkConfig.Endpoint(cafeId, clientId, clientSecret))
                .build();

        // This init passes true to initLogin; initWithLanguage passes false.
        LoginManager.initLogin(activity, true);

        // A screen still attached to this activity from an earlier session is detached. That also
        // cancels its requests and may bring back the floating widget.
        if (isGlinkShown(activity)) {
            detachGlink(activity);
        }
    }

    /**
     * sdk 초기화. 언어가 비어 있으면 기본 언어 코드를 사용한다.
     */
    public static void initWithLanguage(final Activity activity, String clientId, int communityId, String language) {

        // Stored before getString below, which returns an empty string when there is no current
        // activity.
        setActivity(activity);

        // Both null and "" fall back to RequestHelper's language code, which is then stored as the
        // default locale.
        if (TextUtils.isEmpty(language)) {
            language = RequestHelper.getLangCode();
        }

        // Sets the secondary endpoint with a null secret. The primary endpoint is whatever the
        // previous config held.
        config = SdkConfig.toBuilder(config)
                .setVersion(getString(R.string.plug_sdk_version))
                .setPhase(SdkBuildPhase.from(activity))
                .setServers(ConfigLoader.loadServers(activity.getResources()))
                .setSecondaryServer(new SdkConfig.Endpoint(communityId, clientId, null))
                .setDefaultLocale(language)
                .build();

        // Outside the STAGE phase the server list is refreshed from a connections request. The
        // config built above is already in place, so calls made before the response arrives use
        // the servers loaded from resources.
        if (config.phase != SdkBuildPhase.STAGE) {
            CacheRequests.connectionsRequest.execute(activity, new RequestListener() {
                // A null response or an empty host keeps the servers already set. Otherwise the
                // server list is reloaded from resources with the returned host and the shared
                // config is rebuilt from the current value.
                void onConnectionsResponse(GResponses.ConnectionsResponse response) {
                    if (response == null) {
                        return;
                    }

                    String host = response.connection.apis.getConnection();
                    if (TextUtils.isEmpty(host)) {
                        return;
                    }

                    config = SdkConfig.toBuilder(config)
                            .setServers(ConfigLoader.loadServers(activity.getResources(), host))
                            .build();
                }

                @Override
                public void onSuccess(Response response) {
                    // Routes to the typed handler above, which expects connectionsRequest to
                    // deliver a ConnectionsResponse.
                    onConnectionsResponse((GResponses.ConnectionsResponse) response);
                }
            });
        }

        LoginManager.initLogin(activity, false);

        if (isGlinkShown(activity)) {
            detachGlink(activity);
        }
    }

    private static void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * 탭 화면을 띄운다.
     */
    static void openTab(Activity activity, Tab.Type type) {
        // StartTo records whether the tab screen opens on a tab type, a menu or an article. All
        // three tab entry points pass attachNav as false.
        showGlink(activity, TabsFragment.newInstance(StartTo.ofType(type)), false);
    }

    /**
     * 탭 화면을 띄운다.
     */
    public static void openTabById(Activity activity, int menuId) {
        showGlink(activity, TabsFragment.newInstance(StartTo.ofMenu(menuId)), false);
    }

    /**
     * 탭 화면을 띄운다.
     */
    public static void openTabAt(Activity activity, int articleId) {
        // When a root already exists, showGlinkFragment reads this article id back from the
        // fragment's arguments and opens that article. It does so only when the id is not -1.
        showGlink(activity, TabsFragment.newInstance(StartTo.ofArticle(articleId)), false);
    }

    /**
     * Does nothing when the image address is empty; -1 is passed as the builder's second argument.
     */
    public static void writeArticleWithImage(Activity activity, int menuId, String subject, String content, String imageUri) {
        if (TextUtils.isEmpty(imageUri)) {
            return;
        }

        WritingArticle article = WritingArticle.builder(menuId, -1)
                .setSubject(subject)
                .setContent(content)
                .setImageUri(imageUri)
                .build();

        // Goes through postWriteArticle, so this may be called from any thread.
        postWriteArticle(activity, article);
    }

    /**
     * Does nothing when the video address is empty.
     */
    public static void writeArticleWithVideo(Activity activity, int menuId, String subject, String content, String videoUri) {
        if (TextUtils.isEmpty(videoUri)) {
            return;
        }

        WritingArticle article = WritingArticle.builder(menuId, -1)
                .setSubject(subject)
                .setContent(content)
                .setVideoUri(videoUri)
                .build();

        postWriteArticle(activity, article);
    }

    /**
     * Text-only article. Unlike the image and video variants there is no early return, so an empty
     * subject and content still open the write screen.
     */
    public static void writeArticleQuick(Activity activity, int menuId, String subject, String content) {
        WritingArticle article = WritingArticle.builder(menuId, -1)
                .setSubject(subject)
                .setContent(content)
                .build();
        postWriteArticle(activity, article);
    }

    /**
     * Runs showWriteScreen on the UI thread. Any exception thrown there is logged and dropped
     * rather than escaping the posted Runnable.
     */
    private static void postWriteArticle(final Activity activity, final WritingArticle article) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showWriteScreen(activity, article);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "exception: " + e);
                }
            }
        });
    }

    /**
     * 글쓰기 화면을 띄운다.
     *
     * @param article 발행할 글의 정보
     */
    public static void showWriteScreen(Activity activity, WritingArticle article) {
        setActivity(activity);

        WriteFragment fragment = WriteFragment.newInstance(article);
        // The failure listener holds this same activity and article. After a successful join it
        // can therefore reopen the write screen with the article it was first given.
        fragment.setFailureListener(new WriteArticleCallback(activity, article));
        // attachNav is true for the write screen, unlike the tab entry points.
        showGlink(activity, fragment, true);
    }

    /**
     * 플로팅 위젯을 표시한다.
     */
    public static void showFloating(final Activity activity) {
        // A null activity is ignored. The controller gets the activity's top-level fragment
        // manager, not the SDK's child manager.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingController.getInstance().show(activity, activity.getFragmentManager());
                }
            });
        }
    }

    /**
     * 플로팅 위젯을 숨긴다.
     */
    public static void hideFloating(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingController.getInstance().hide();
                }
            });
        }
    }

    /**
     * Looks up the write screen by its class-name tag in whichever manager getGlinkFragmentManager
     * resolves. Returns null when there is no activity, no root fragment or no write screen.
     */
    public static WriteFragment findWriteFragment(Activity activity) {
        FragmentManager fragmentManager = getGlinkFragmentManager(activity);
        if (fragmentManager == null) {
            return null;
        }

        return (WriteFragment) fragmentManager.findFragmentByTag(WriteFragment.class.getName());
    }

    public static boolean isWriting(Activity activity) {
        WriteFragment fragment = findWriteFragment(activity);
        // True only when a write screen exists and its article is non-empty. closeGlinkView uses
        // this to decide whether to ask for confirmation before leaving.
        return fragment != null && !fragment.getArticle().isEmpty();
    }

    /**
     * 게임 사용자 정보를 저장하고 글린에 등록한다. 사용자 아이디가 비어 있으면 저장된 정보를 지운다.
     */
    public static void setLoginUser(Activity activity, String userId, String fieldName) {
        // An empty id clears the stored game user and sends nothing. A non-empty id is stored
        // first, then loadGlinkUser sends it if the user is logged in.
        if (TextUtils.isEmpty(userId)) {
            SdkPreferences.setGameUser(activity, null);
        } else {
            SdkPreferences.setGameUser(activity, new SdkPreferences.GameUserInfo(userId, fieldName));
            loadGlinkUser(activity);
        }
    }

    /**
     * 로그인 상태이면 저장된 게임 사용자 정보를 글린에 등록한다
     */
    public static void loadGlinkUser(final Activity activity) {
        // While logged out nothing is sent, and the stored game user stays in preferences for a
        // later call.
        if (!LoginManager.isCurrentLoggedIn()) {
            return;
        }

        final SdkPreferences.GameUserInfo gameUser = SdkPreferences.getGameUser(activity);
        // A user already synced with this activity is simply discarded without a request.
        if (gameUser.isSyncedWith(activity)) {
            SdkPreferences.setGameUser(activity, null);
            return;
        }

        // A Korean channel or config selects the Requests endpoint, and anything else selects
        // GRequests; both take the same user id.
        Request request = isKorean()
                ? Requests.glinkUsersRequest(gameUser.userId)
                : GRequests.glinkUsersRequest(gameUser.userId);
        request.execute(activity, new RequestListener() {
            // No failure override is given here, so the pending entry is cleared only after a
            // successful response, once its id has been recorded as synced.
            void onSuccessResponse(Responses.SuccessResponse response) {
                SdkPreferences.setSyncedGameUserId(activity, gameUser.userId);
                SdkPreferences.setGameUser(activity, null);
            }

            @Override
            public void onSuccess(Response response) {
                onSuccessResponse((Responses.SuccessResponse) response);
            }
        });
    }

    public static void setTransparentable(Activity activity, boolean isOn) {
        SdkPreferences.setTransparentable(activity, isOn);
    }

    /**
     * Read by detachGlink and dismissGlink to decide whether the floating widget reappears after
     * the SDK screen goes away.
     */
    public static void showWidgetWhenUnloadSdk(Activity activity, boolean isOn) {
        SdkPreferences.setWidgetShow(activity, isOn);
    }

    public static void setUseVideoRecord(Activity activity, boolean isOn) {
        SdkPreferences.setUseRecord(activity, isOn);
    }

    /**
     * Read by attachGlink: while this is on, an open request arriving when the SDK is already
     * shown is dropped instead of being passed to showGlinkFragment.
     */
    public static void setXButtonTypeClose(Activity activity, boolean isOn) {
        SdkPreferences.setUseClose(activity, isOn);
    }

    /**
     * Event with no fields of its own, posted on the bus by detachGlink and dismissGlink.
     */
    public static class GlinkModel extends BaseModel {
    }

    /**
     * 글린 프래그먼트를 최상위 프레임에 추가한다
     */
    static void showGlink(final Activity activity, final Fragment fragment, final boolean attachNav) {
        // Validation and storing the activity happen on the caller's thread. The attach itself
        // runs later on the UI thread, so it may finish after this method returns.
        ActivityUtils.validate(activity);
        setActivity(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                attachGlink(activity, fragment, attachNav);
            }
        });
    }

    /**
     * Below API 17 this looks for the inflated R.id.glink view under the content frame; from API
     * 17 it looks for the root fragment by tag. A root added by a commit that has not run yet is
     * not found by the tag lookup.
     */
    public static boolean isGlinkShown(Activity activity) {
        if (isLowVersion()) {
            ViewGroup parent = (ViewGroup) (activity.getWindow().getDecorView()
                    .findViewById(android.R.id.content));

            return parent != null && parent.findViewById(R.id.glink) != null;
        } else {
            return activity.getFragmentManager().findFragmentByTag("glink.root.fragment") != null;
        }
    }

    /**
     * 글린 view와 fragment를 액티비티의 최상위 뷰에 추가한다.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void attachGlink(Activity activity, Fragment fragment, boolean attachNav) {
        // A root removed just before (stop, or a detach before reopening) must be gone before the
        // check below, or the new screen would go into the root that is being removed.
        activity.getFragmentManager().executePendingTransactions();
        // When a root already exists, the new fragment goes to showGlinkFragment, which un-hides
        // the root. If the close-button option is on, the request is dropped instead.
        if (isGlinkShown(activity)) {
            if (!SdkPreferences.isUseClose(activity)) {
                showGlinkFragment(activity, fragment);
            }
            return;
        }

        ActivityStateUtils.setShown(false);
        // A new ViewSize is taken only when a new root is built, so getState reports the size from
        // the last fresh attach.
        state = new ViewSize(activity);

        if (isLowVersion()) {
            ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // With no content frame nothing is attached. The widget hide, the broadcast and the
            // statistics call below are skipped as well.
            if (parent == null) {
                return;
            }

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Two layouts nest here: the SDK view goes into the glink_layout container of the
            // low-version wrapper, and the wrapper is added to the content frame.
            View view = inflater.inflate(R.layout.view_glink_low_version, parent, false);
            View glinkView = inflater.inflate(R.layout.view_glink, parent, false);
            ((ViewGroup) view.findViewById(R.id.glink_layout)).addView(glinkView);

            state.setupLayout(activity, glinkView, attachNav, (ViewGroup) view);

            parent.addView(view);

            // Below API 17 there is no root fragment and so no child manager. The screen is
            // therefore shown through ActivityStateUtils with the activity's own fragment manager.
            ActivityStateUtils.showRoot(activity, fragment, activity.getFragmentManager());
        } else {
            Fragment glinkRootFragment = activity.getFragmentManager()
                    .findFragmentByTag("glink.root.fragment");

            if (glinkRootFragment == null) {
                // The new root carries the requested fragment and the nav flag. It is added under
                // the same tag that every other lookup in this class uses.
                glinkRootFragment = GlinkRootFragment.newInstance(fragment, attachNav);
                activity.getFragmentManager().beginTransaction()
                        .add(glinkRootFragment, "glink.root.fragment")
                        .commit();
            } else {
                activity.getFragmentManager().beginTransaction()
                        .attach(glinkRootFragment)
                        .commit();
            }
        }

        // The floating widget is hidden while the SDK screen is up. Listeners are then told the
        // screen is shown and "GST" is sent to Statistics, the same pair showGlinkFragment sends.
        FloatingController.getInstance().hide();

        Broadcaster.sendShown();
        Statistics.sendRequest("GST");
    }

    public static boolean isActive() {
        return getState().isLandscape;
    }

    public static boolean isInactive() {
        return !isActive();
    }

    /**
     * Posts detachGlink to the UI thread and logs any exception instead of letting it escape. Both
     * write-failure paths in WriteArticleCallback use it.
     */
    public static void detachGlinkSafely(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    detachGlink(activity);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "exception: " + e);
                }
            }
        });
    }

    /**
     * 글린 UI 컴포넌트를 화면에서 제거한다.
     */
    private static void detachGlink(Activity activity) {
        // Work tied to the screen is stopped first: the bus event, pending requests for this
        // activity, Glide loads, the loading indicator and the login listener. Only then are the
        // views or the root fragment removed.
        BusProvider.getBus().post(new GlinkModel());

        Request.cancelAllRequests(activity);
        Glide.with(activity).onDestroy();
        LoadingIndicator.hide();

        NeoIdSdkManager.clearListener();

        // Below API 17 this is the activity's own manager. All SDK fragments are removed from it
        // before the inflated root view is taken out.
        FragmentManager fragmentManager = getGlinkFragmentManager(activity);
        if (isLowVersion()) {
            ActivityStateUtils.removeAll(fragmentManager);

            removeGlinkRoot(activity);
        } else {
            Fragment glinkRootFragment = activity.getFragmentManager()
                    .findFragmentByTag("glink.root.fragment");

            // The root is removed by an asynchronous commit. attachGlink runs
            // executePendingTransactions first, so reopening the SDK right after this does not
            // find the old root.
            if (glinkRootFragment != null) {
                activity.getFragmentManager().beginTransaction()
                        .remove(glinkRootFragment)
                        .commit();
            }
        }

        // The floating widget comes back only when the widget option is on.
        if (SdkPreferences.isWidgetShown(activity)) {
            FloatingController.getInstance().show(activity, activity.getFragmentManager());
        }

        ActivityStateUtils.setShown(false);

        Broadcaster.sendHidden();
        Statistics.sendRequest("GSP");
    }

    /**
     * Below API 17 this is how the inflated glink_root wrapper leaves the content frame. The
     * root-fragment path does not use it.
     */
    public static void removeGlinkRoot(Activity activity) {
        ViewGroup parent = (ViewGroup) (activity.getWindow().getDecorView()
                .findViewById(android.R.id.content));
        if (parent == null) {
            return;
        }

        View rootView = parent.findViewById(R.id.glink_root);
        parent.removeView(rootView);
    }

    public static void closeGlinkView(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With unsaved write content, goBack waits until the write screen's exit
                // confirmation runs it; otherwise it runs at once.
                if (isWriting(activity)) {
                    WriteFragment fragment = findWriteFragment(activity);
                    if (fragment == null) {
                        return;
                    }

                    fragment.confirmExit(new Runnable() {
                        @Override
                        public void run() {
                            ActivityStateUtils.goBack(activity);
                        }
                    });
                } else {
                    ActivityStateUtils.goBack(activity);
                }
            }
        });
    }

    /**
     * Never returns null. Before init, or after reset, the result of SdkConfig.createDefault() is
     * returned and the field stays null.
     */
    public static SdkConfig getConfig() {
        return config == null ? SdkConfig.createDefault() : config;
    }

    public static void setTheme(WidgetTheme theme) {
        GlinkSdk.theme = theme;
    }

    /**
     * Created on first read when no theme has been set; after that the same instance is returned.
     * Passing null to setTheme brings back a new default on the next read.
     */
    public static WidgetTheme getTheme() {
        if (theme == null) {
            theme = new WidgetTheme(WidgetTheme.DEFAULT_COLOR, "#44484e");
        }
        return theme;
    }

    /**
     * True when the channel code stored for the current activity is exactly "ko", or otherwise
     * when the config reports Korean.
     */
    public static boolean isKorean() {
        return TextUtils.equals(SdkPreferences.getChannelCode(getCurrentActivity()), "ko") ||
                getConfig().isKorean();
    }

    public static boolean isNotKorean() {
        return !isKorean();
    }

    /**
     * Before any attach this returns ViewSize.create(), and the field itself stays unset.
     */
    public static ViewSize getState() {
        return state == null ? ViewSize.create() : state;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static FragmentManager getGlinkFragmentManager(final Activity activity) {
        if (activity == null) {
            return null;
        }

        if (isLowVersion()) {
            return activity.getFragmentManager();
        } else {
            Fragment glinkRootFragment = activity.getFragmentManager()
                    .findFragmentByTag("glink.root.fragment");
            if (glinkRootFragment != null) {
                return glinkRootFragment.getChildFragmentManager();
            }
        }

        return null;
    }

    /**
     * API 17 (JELLY_BEAN_MR1) splits the view-based UI from the root-fragment UI; child fragment
     * managers are available only from that level.
     */
    public static boolean isLowVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }


    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Applies the mode to the root fragment's dialog window. With a null activity or no root,
     * nothing happens.
     */
    public static void setSoftInputMode(Activity activity, int windowSoftInputMode) {
        if (activity == null) {
            return;
        }

        DialogFragment fragment = (DialogFragment)
                activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
        if (fragment != null) {
            fragment.getDialog().getWindow().setSoftInputMode(windowSoftInputMode);
        }
    }

    /**
     * Uses the platform's config_showNavigationBar boolean when that resource exists (id > 0).
     * Otherwise the device counts as having an on-screen bar only when it has neither a permanent
     * menu key nor a hardware back key.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        }

        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Reports false without a current activity. Otherwise any result other than PERMISSION_DENIED
     * counts as granted.
     */
    public static boolean hasPermission(String permission) {
        if (getCurrentActivity() == null) {
            return false;
        }

        return ContextCompat.checkSelfPermission(getCurrentActivity(), permission)
                != PackageManager.PERMISSION_DENIED;
    }

    public static void showFullscreenView(final Activity activity, View view, WebChromeClient.CustomViewCallback callback) {
        if (isLowVersion()) {
            if (activity == null) {
                return;
            }

            // Below API 17 fullscreen content goes into the activity's fullscreen_custom_content
            // frame. A view already tagged there is hidden first, which also fires its callback.
            FrameLayout layout = (FrameLayout) activity.findViewById(R.id.fullscreen_custom_content);
            if (layout.getTag(R.id.glink_layout) != null) {
                hideFullscreenView(activity);
            }

            layout.setClickable(true);
            // Back on the frame, or on the content view below, closes the fullscreen view and
            // consumes the key; other keys pass through.
            layout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideFullscreenView(activity);
                        return true;
                    }
                    return false;
                }
            });


            View contentView = view;
            // When the custom view has children, the key listener and the black background go on
            // its first child rather than on the container.
            if (((ViewGroup) view).getChildCount() > 0) {
                contentView = ((ViewGroup) view).getChildAt(0);
            }

            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideFullscreenView(activity);
                        return true;
                    }
                    return false;
                }
            });

            contentView.setBackgroundResource(android.R.color.black);

            // A SurfaceView draws in its own surface; setting it on top puts that surface above
            // the window content.
            if (contentView instanceof SurfaceView) {
                ((SurfaceView) contentView).setZOrderOnTop(true);
            }

            // Two tags carry state to hideFullscreenView: the callback under the frame's own id,
            // and the view under glink_layout. The glink_layout tag also marks that something is
            // showing.
            layout.setTag(R.id.fullscreen_custom_content, callback);
            layout.setTag(R.id.glink_layout, view);
            layout.setVisibility(View.VISIBLE);

            view.setVisibility(View.VISIBLE);
            layout.addView(view);
        } else {
            // From API 17 the root fragment handles fullscreen; without a root the request is
            // dropped.
            GlinkRootFragment glinkRootFragment = (GlinkRootFragment) activity.getFragmentManager()
                    .findFragmentByTag("glink.root.fragment");
            if (glinkRootFragment != null) {
                glinkRootFragment.showFullscreen(view, callback);
            }
        }
    }

    public static void hideFullscreenView(final Activity activity) {
        if (isLowVersion()) {
            if (activity == null) {
                return;
            }

            FrameLayout layout = (FrameLayout) activity.findViewById(R.id.fullscreen_custom_content);
            View view = (View) layout.getTag(R.id.glink_layout);
            WebChromeClient.CustomViewCallback callback = (WebChromeClient.CustomViewCallback)
                    layout.getTag(R.id.fullscreen_custom_content);
            // With no tagged view nothing is showing, so the call returns before touching the
            // callback.
            if (view == null) {
                return;
            }

            // Only the view tag is cleared, so a repeated call returns early. The callback tag
            // stays until the next show overwrites it.
            layout.setTag(R.id.glink_layout, null);

            view.setVisibility(View.GONE);
            layout.removeView(view);
            layout.setVisibility(View.GONE);

            callback.onCustomViewHidden();
        } else {
            GlinkRootFragment glinkRootFragment = (GlinkRootFragment) activity.getFragmentManager()
                    .findFragmentByTag("glink.root.fragment");
            if (glinkRootFragment != null) {
                glinkRootFragment.hideFullscreen();
            }
        }
    }

    public static void setWebviewFullscreen(boolean on, View targetView, Activity activity) {
        // Has no effect below API 17 or when no root fragment exists.
        if (!isLowVersion()) {
            GlinkRootFragment glinkRootFragment = (GlinkRootFragment) activity.getFragmentManager()
                    .findFragmentByTag("glink.root.fragment");
            if (glinkRootFragment != null) {
                glinkRootFragment.setFullscreen(on, targetView);
            }
        }
    }

    public static void showVersionLabel(Activity activity) {
        if (activity == null) {
            return;
        }

        final View version;
        if (isLowVersion()) {
            version = activity.findViewById(R.id.version);
        } else {
            GlinkRootFragment glinkRootFragment = (GlinkRootFragment) activity.getFragmentManager()
                    .findFragmentByTag("glink.root.fragment");
            if (glinkRootFragment == null) {
                return;
            }
            version = glinkRootFragment.getView().findViewById(R.id.version);
        }

        if (version == null) {
            return;
        }

        // Shows the version label for 3000 ms. A call while it is already visible neither re-posts
        // nor extends the timer.
        if (version.getVisibility() != View.VISIBLE) {
            version.setVisibility(View.VISIBLE);

            version.postDelayed(new Runnable() {
                @Override
                public void run() {
                    version.setVisibility(View.GONE);
                }
            }, 3000L);
        }

        // Outside the REAL phase each call also logs the tab back stack.
        if (getConfig().phase != SdkBuildPhase.REAL) {
            TabNavigator.logChildBackStack();
        }
    }

    /**
     * Hides the SDK screen without removing it, so the view or root fragment stays in place for
     * showGlinkFragment to reveal again. Unlike detachGlink, it cancels no requests and keeps
     * image loads and the login listener.
     */
    public static void dismissGlink(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BusProvider.getBus().post(new GlinkModel());

                if (isLowVersion()) {
                    ViewGroup parent = (ViewGroup) (activity.getWindow().getDecorView()
                            .findViewById(android.R.id.content));
                    View glinkView = parent.findViewById(R.id.glink_root);
                    if (glinkView != null) {
                        glinkView.setVisibility(View.GONE);
                    }
                } else {
                    GlinkRootFragment glinkRootFragment = (GlinkRootFragment) activity.getFragmentManager()
                            .findFragmentByTag("glink.root.fragment");
                    if (glinkRootFragment == null) {
                        return;
                    }
                    glinkRootFragment.setVisible(false);
                }

                if (SdkPreferences.isWidgetShown(activity)) {
                    FloatingController.getInstance().show(activity, activity.getFragmentManager());
                }

                Broadcaster.sendHidden();
                Statistics.sendRequest("GSP");

                ActivityHelper.restore(activity);

                ActivityStateUtils.setShown(true);
            }
        });
    }

    /**
     * Reveals an existing root and then routes the requested fragment. A write screen is pushed
     * onto the SDK stack. A tab screen only jumps to its StartTo article, and only when that id is
     * not -1. Any other fragment is not added.
     */
    public static void showGlinkFragment(final Activity activity, final Fragment fragment) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLowVersion()) {
                    ViewGroup parent = (ViewGroup) (activity.getWindow().getDecorView()
                            .findViewById(android.R.id.content));
                    View glinkView = parent.findViewById(R.id.glink_root);
                    if (glinkView != null) {
                        glinkView.setVisibility(View.VISIBLE);
                    }
                } else {
                    GlinkRootFragment glinkRootFragment = (GlinkRootFragment) activity.getFragmentManager()
                            .findFragmentByTag("glink.root.fragment");
                    if (glinkRootFragment == null) {
                        return;
                    }
                    glinkRootFragment.setVisible(true);
                }

                if (fragment instanceof WriteFragment) {
                    ActivityStateUtils.pushFragment(activity, fragment);
                } else if (fragment instanceof TabsFragment) {
                    Bundle args = fragment.getArguments();
                    if (args != null) {
                        StartTo startTo = args.getParcelable(TabsFragment.ARG_START_TO);
                        // For example, openTabAt(activity, 42) while a root exists never attaches
                        // the new TabsFragment. Only its StartTo is read, and the tab navigator
                        // shows article 42.
                        if (startTo.articleId != -1) {
                            TabNavigator.showLinkArticle(startTo.articleId);
                        }
                    }
                    ActivityStateUtils.setShown(false);
                } else {
                    ActivityStateUtils.setShown(false);
                }

                FloatingController.getInstance().hide();

                Broadcaster.sendShown();
                Statistics.sendRequest("GST");
            }
        });
    }

    public static void setLocale(Activity activity, String locale) {
        // The whole string becomes the language, e.g. "ko" gives a Locale with language "ko" and
        // no country. That locale becomes the JVM default and is applied to the base context's
        // resources.
        Locale targetLocale = new Locale(locale);
        Locale.setDefault(targetLocale);
        Configuration config = new Configuration();
        config.locale = targetLocale;
        activity.getBaseContext().getResources().
                updateConfiguration(
                        config,
                        activity.getBaseContext().getResources().getDisplayMetrics()
                );
    }

    /**
     * Null before any call that stores an activity, and after the stored one has been
     * garbage-collected.
     */
    public static Activity getCurrentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Get a string of resource, or an empty string when no activity is set
     */
    public static String getString(@StringRes int resId) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return "";
        }

        return activity.getResources().getString(resId);
    }


    /**
     * Same fallback as getString: an empty string when no activity is stored; otherwise the
     * resource string formatted with the given arguments.
     */
    public static String getFormattedString(@StringRes int resId, Object... formatArgs) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return "";
        }

        return activity.getResources().getString(resId, formatArgs);
    }

    /**
     * 이름과 타입에 해당되는 자원의 resource Id를 반환한다
     *
     * @param name 자원의 이름
     * @param type string, drawable, dimen 등 자원의 타입
     * @return 자원의 resource Id
     */
    public static int getResourceId(String name, String type) {
        // Returns 0, the same value getIdentifier gives for an unknown name, when no activity is
        // stored.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return 0;
        }
        Resources resources = activity.getResources();
        return resources.getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * Needs a current activity and a secondary server, which only initWithLanguage sets. On
     * success, the channel matching the config locale supplies the text for the channel_name view.
     */
    public static void loadChannelInfo() {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        if (!getConfig().hasSecondaryServer()) {
            return;
        }

        CacheRequests.forChannelsRequest.execute(activity, new RequestListener() {
            void onCafeResponse(Responses.CafeResponse response) {
                // When no channel matches the locale, the label is left unchanged.
                Responses.Channel channel = response.getChannelByChannelCode(getConfig().getLocale());
                if (channel != null) {
                    setChannelName(channel.language);
                }
            }

            @Override
            public void onSuccess(Response response) {
                onCafeResponse((Responses.CafeResponse) response);
            }
        });
    }

    /**
     * Finds the channel_name text view in the activity below API 17, or inside the root fragment's
     * view from API 17. A missing root, root view or text view leaves nothing to update.
     */
    private static void setChannelName(String channelName) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        TextView channelNameView = null;
        if (isLowVersion()) {
            channelNameView = (TextView) activity.findViewById(R.id.channel_name);
        } else {
            Fragment glinkRootFragment = getCurrentActivity().getFragmentManager()
                    .findFragmentByTag("glink.root.fragment");
            if (glinkRootFragment != null && glinkRootFragment.getView() != null) {
                channelNameView = (TextView) glinkRootFragment.getView().findViewById(R.id.channel_name);
            }
        }

        if (channelNameView != null) {
            channelNameView.setText(channelName);
        }
    }
}

/*
 * Static helpers that drive the SDK's tab screen without holding a reference to it. Each call
 * finds the TabsFragment by its class-name tag in the current activity's Glink fragment manager,
 * and does nothing, or returns null, false or an empty list, when it is absent. Detail screens
 * such as article, search, profile and replies are added into R.id.tab_contents with a tag that
 * starts with CHILD_TAG_PREFIX, and are pushed onto the back stack under that same tag. That
 * shared prefix lets getChildBackStackNames pick them out, and popToFirstChild or popToLastChild
 * return to them. Tab lists are built from Tab.Type values by createTab.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.MenusFragment;
import com.naver.glink.android.sdk.ui.base.ActivityStateUtils;
import com.naver.glink.android.sdk.ui.articles.ArticleListFragment;
import com.naver.glink.android.sdk.ui.articles.SearchArticlesFragment;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.article.WebViewArticleFragment;
import com.naver.glink.android.sdk.ui.home.HomeFragment;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;
import com.naver.glink.android.sdk.ui.profile.ProfileFragmentFactory;
import com.naver.glink.android.sdk.ui.tabs.Tab.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TabNavigator {

    private static final String TAG = TabNavigator.class.getSimpleName();
    /**
     * Every detail screen's tag and back-stack name starts with this prefix, which is how
     * isChildTag tells them apart from other entries.
     */
    private static final String CHILD_TAG_PREFIX = "cafe.sdk.child.";

    /**
     * Every tab is built with false as its third argument. MEMBER yields a tab typed PROFILE, so
     * findTab(PROFILE) matches it. Any type not listed throws IllegalArgumentException.
     */
    private static Tab createTab(Type tabType) {
        switch (tabType) {
            case HOME:
                return new Tab(Type.HOME, HomeFragment.newInstance(), false);
            case NOTICE:
                return new Tab(Type.NOTICE, ArticleListFragment.newInstance(Type.NOTICE), false);
            case EVENT:
                return new Tab(Type.EVENT, ArticleListFragment.newInstance(Type.EVENT), false);
            case MENU:
                return new Tab(Type.MENU, MenusFragment.newInstance(), false);
            case PROFILE:
                return new Tab(Type.PROFILE, ProfileFragmentFactory.newInstance(false), false);
            case MEMBER: // 프로필 전용 탭
                return new Tab(Type.PROFILE, ProfileFragmentFactory.newInstance(false), false);
        }
        throw new IllegalArgumentException("지원하지 않는 type 입니다.");
    }

    /**
     * Home, Notice, Event, Menu and Profile, in that order, which is the order the tab buttons are
     * inflated.
     */
    static List<Tab> defaultTabs() {
        return createTabs(Arrays.asList(Type.HOME, Type.NOTICE, Type.EVENT, Type.MENU, Type.PROFILE));
    }

    /**
     * Keeps the order of tabTypes and returns a read-only list. One unsupported type makes the
     * whole call throw.
     */
    public static List<Tab> createTabs(List<Type> tabTypes) {
        List<Tab> tabs = new ArrayList<>();
        for (Type type : tabTypes) {
            tabs.add(createTab(type));
        }
        return Collections.unmodifiableList(tabs);
    }

    public static void updateTabs(List<Tab> newTabs) {
        TabsFragment tabsFragment = findTabsFragment();
        if (tabsFragment == null) {
            return;
        }

        tabsFragment.updateTabs(newTabs);
    }

    private static String prefixTag(String tag) {
        return CHILD_TAG_PREFIX + tag;
    }

    /**
     * A null or empty tag is never a child tag.
     */
    private static boolean isChildTag(String tag) {
        return !TextUtils.isEmpty(tag) && tag.startsWith(CHILD_TAG_PREFIX);
    }

    /**
     * Korean mode uses the WebView article screen and other modes the native one. clearTop is
     * true, so a new article is stacked on top of any article already open.
     */
    public static void showArticle(int articleId) {
        Fragment fragment;
        if(GlinkSdk.isKorean()){
            fragment = WebViewArticleFragment.newInstance(articleId);
        } else {
            fragment = ArticleFragment.newInstance(articleId);
        }
        showFragment(fragment, prefixTag("article"), true);
    }

    /**
     * Only the plain "article" tag is checked. Link articles and replies, which use other tags, do
     * not count.
     */
    public static boolean isArticleShowing() {
        FragmentManager fm = getTabsFragmentManager();
        if (fm == null) {
            return false;
        }
        return fm.findFragmentByTag(prefixTag("article")) != null;
    }

    /**
     * clearTop is false, so an existing "link.article" entry is popped back to before the new one
     * is added.
     */
    public static void showLinkArticle(int articleId) {
        showFragment(WebViewArticleFragment.newInstance(articleId),
                prefixTag("link.article"), false);
    }

    public static void showMenuArticles(int menuId) {
        showFragment(ArticleListFragment.newInstance(Type.MENU, menuId),
                prefixTag("articles"), true);
    }

    /**
     * 카페 -> 검색화면 띄우기
     */
    public static void showSearch(Menu menu) {
        showFragment(SearchArticlesFragment.newInstance(menu), prefixTag("search"), true);
    }

    /**
     * 프로필 화면 띄우기
     */
    public static void showProfile(String cafeUserId, boolean isWriterShownOnly) {
        showFragment(ProfileFragmentFactory.newInstance(false, true, cafeUserId, isWriterShownOnly),
                prefixTag("profile"), false);
    }

    /**
     * 프로필 작성글 화면 띄우기
     */
    public static void showProfileArticles(String cafeUserId,
                                           int totalArticleCount,
                                           int totalCommentCount,
                                           int totalLikeCount,
                                           boolean isWriterShownOnly,
                                           String backTag) {
        showFragment(ProfileFragment.newInstance(cafeUserId,
                        totalArticleCount, totalCommentCount, totalLikeCount, isWriterShownOnly, backTag),
                prefixTag("profileArticles"),
                false);
    }

    public static void showReplies(int articleId, GResponses.ArticleResponse articleResponse,
                                   CommentRequests.CommentsResponse.CommonComment parentComment,
                                   boolean moveParentArticle) {
        showFragment(ArticleFragment.newInstance(articleId, articleResponse, parentComment, moveParentArticle),
                prefixTag("replies"), true);
    }

    /**
     * Hands the first child name in back-stack order to popBackStackTo. With no child screens it
     * does nothing.
     */
    static void popToFirstChild() {
        List<String> backStackNames = getChildBackStackNames();
        if (backStackNames.isEmpty()) {
            return;
        }

        popToTag(backStackNames.get(0));
    }

    /**
     * Same as popToFirstChild but uses the last child name in the list.
     */
    public static void popToLastChild() {
        List<String> backStackNames = getChildBackStackNames();
        if (backStackNames.isEmpty()) {
            return;
        }

        popToTag(backStackNames.get(backStackNames.size() - 1));
    }

    /**
     * Needs both a current activity and the tabs fragment manager, and silently returns if either
     * is missing.
     */
    private static void popToTag(String tag) {
        Activity activity = GlinkSdk.getCurrentActivity();
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = getTabsFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        ActivityStateUtils.popBackStackTo(activity, fragmentManager, tag);
    }

    /**
     * Removes, in a single transaction, every fragment found under a Tab.Type fragmentTag. Detail
     * screens with child tags are left alone.
     */
    public static void clearTabFragments(FragmentManager fm) {
        FragmentTransaction transaction = fm.beginTransaction();
        List<String> list = new ArrayList<>();
        for (Type type : Type.values()) {
            list.add(type.fragmentTag);
        }
        for (String tag : list) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null) {
                transaction.remove(f);
            }
        }
        transaction.commit();
    }

    /**
     * When clearTop is false, it first pops back to any entry with the same tag. For example,
     * opening a second profile returns to the first profile's entry before the new profile is
     * added. When clearTop is true, screens pile up, such as several "replies" entries.
     */
    private static void showFragment(Fragment fragment, String tag, boolean clearTop) {
        FragmentManager fm = getTabsFragmentManager();
        if (fm == null) {
            return;
        }

        if (!clearTop) { // clearTop이 아닌 경우, 먼저 같은 tag 기준으로 팝함.
            popToTag(tag);
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.tab_contents, fragment, tag);
        // The back-stack name equals the tag, and that is what getChildBackStackNames filters on.
        transaction.addToBackStack(tag).commit();
    }

    public static TabsFragment findTabsFragment() {
        FragmentManager manager = GlinkSdk.getGlinkFragmentManager(GlinkSdk.getCurrentActivity());
        if (manager == null) {
            return null;
        }
        return (TabsFragment) manager.findFragmentByTag(TabsFragment.class.getName());
    }

    /**
     * This is the manager that holds TabsFragment itself, and detail screens are added to it.
     */
    public static FragmentManager getTabsFragmentManager() {
        TabsFragment tabsFragment = findTabsFragment();
        if (tabsFragment == null) {
            return null;
        }
        return tabsFragment.getFragmentManager();
    }

    /**
     * Keeps the back-stack order and drops every name without the child prefix.
     */
    public static List<String> getChildBackStackNames() {
        List<String> backStackNames = new ArrayList<>();
        for (String tag : ActivityStateUtils.getBackStackNames(getTabsFragmentManager())) {
            if (isChildTag(tag)) {
                backStackNames.add(tag);
            }
        }
        return backStackNames;
    }

    public static void selectTab(Type tabType) {
        TabsFragment tabsFragment = findTabsFragment();
        if (tabsFragment == null) {
            return;
        }
        tabsFragment.selectTab(tabType);
    }

    /**
     * Returns null when no TabsFragment is attached, as well as before any tab has been selected.
     */
    public static Type getSelectedTabType() {
        TabsFragment tabsFragment = findTabsFragment();
        if (tabsFragment == null) {
            return null;
        }
        return tabsFragment.getSelectedType();
    }

    public static void showProgress() {
        TabsFragment tabsFragment = findTabsFragment();
        if (tabsFragment == null) {
            return;
        }
        tabsFragment.showProgress();
    }

    public static void hideProgress() {
        TabsFragment tabsFragment = findTabsFragment();
        if (tabsFragment == null) {
            return;
        }
        tabsFragment.hideProgress();
    }

    public static void refreshNotifications() {
        TabsFragment tabsFragment = findTabsFragment();
        if (tabsFragment == null) {
            return;
        }
        tabsFragment.refreshNotifications();
    }

    /**
     * Debug aid that logs the current list of child back-stack names.
     */
    public static void logChildBackStack() {
        Log.d(TAG, "getAllChildBackStackNames: " + getChildBackStackNames());
    }
}

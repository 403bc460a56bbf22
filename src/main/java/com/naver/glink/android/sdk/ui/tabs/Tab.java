package com.naver.glink.android.sdk.ui.tabs;

import android.app.Fragment;
import android.support.annotation.DrawableRes;

import com.naver.glink.android.sdk.R;

/**
 * One tab of TabsFragment: its type, its content fragment, whether that fragment has been added,
 * and whether the tab shows the NEW badge.
 */
public class Tab {

    public enum Type {
        /**
         * Each tag must differ from the others, because the tag is how a tab's fragment is found
         * again in the fragment manager.
         */
        HOME("glink.tab.home", R.drawable.tab_icon_home),
        NOTICE("glink.tab.notice", R.drawable.tab_icon_notice),
        EVENT("glink.tab.event", R.drawable.tab_icon_event),
        MENU("glink.tab.menu", R.drawable.tab_icon_menu),
        PROFILE("glink.tab.profile", R.drawable.tab_icon_profile),
        /**
         * Uses the same icon as PROFILE.
         */
        MEMBER("glink.tab.member", R.drawable.tab_icon_profile);

        /**
         * Tag of the tab's fragment in the fragment manager.
         */
        public final String fragmentTag;
        @DrawableRes
        public final int iconRes;

        Type(String fragmentTag, @DrawableRes int iconRes) {
            this.fragmentTag = fragmentTag;
            this.iconRes = iconRes;
        }
    }

    public final Type type;
    public final Fragment fragment;
    /**
     * Package-private, so that only the tabs code can change these two flags.
     */
    boolean added;
    boolean hasNew;

    public Tab(Type type, Fragment fragment, boolean hasNew) {
        this.type = type;
        this.fragment = fragment;
        this.hasNew = hasNew;
    }
}

/*
 * Hosts the tab bar and the tab content area. On first creation it builds the default tabs,
 * inflates one button per tab into tabsView, and opens the tab, menu or article named by the
 * StartTo argument. Tab fragments are added the first time their tab is selected and are
 * afterwards only shown or hidden; each selection first pops detail screens back through
 * TabNavigator. The tabs list and selectedType are shared state. TabViewHolder.bind reads them for
 * the activated state and NEW badge, refreshNotifications sets the Notice and Event flags from the
 * cafe response, and refreshTabBadges rebinds every button.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.StartTo;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.ui.MenusFragment;
import com.naver.glink.android.sdk.ui.base.ArticleEventListener;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab.Type;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TabsFragment extends BaseFragment {

    public static final String ARG_START_TO = "com.naver.glink.ARG_START_TO";

    /**
     * StartTo travels as a Parcelable argument, so it is still available in onCreate after the
     * fragment is recreated.
     */
    public static TabsFragment newInstance(StartTo startTo) {
        TabsFragment f = new TabsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_START_TO, startTo);
        f.setArguments(args);
        return f;
    }

    private List<Tab> tabs;
    private Type selectedType;
    private StartTo startTo;
    private ViewGroup tabsView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            startTo = args.getParcelable(ARG_START_TO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabsView = (ViewGroup) view.findViewById(R.id.tabs_view);
        progressBar = (ProgressBar) view.findViewById(R.id.tab_progress);

        // In this case setupTabs and applyStartTo are skipped, so no tab list or tab buttons are
        // built.
        if (savedInstanceState != null) { // 죽었다 살아난 경우
            GlinkSdk.detachGlinkSafely(getActivity());
            return;
        }

        setupTabs(tabsView);
        applyStartTo(startTo);
    }

    /**
     * Each resume hides any leftover progress bar and reloads the NEW badges.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideProgress();
        refreshNotifications();
    }

    void refreshNotifications() {
        // Only the Notice and Event tabs get their hasNew flag from the cafe response. A tab
        // missing from the list is skipped, and then every button is rebound.
        CacheRequests.loadCafeResponse(getActivity(), new RequestListener() {
            @Override
            public void onSuccess(Response response) {
                onCafeLoaded((Responses.CafeResponse) response);
            }

            public void onCafeLoaded(Responses.CafeResponse response) {
                Tab noticeTab = findTab(Type.NOTICE);
                if (noticeTab != null) {
                    noticeTab.hasNew = response.hasNewNoticeArticle;
                }
                Tab eventTab = findTab(Type.EVENT);
                if (eventTab != null) {
                    eventTab.hasNew = response.hasNewEventArticle;
                }
                refreshTabBadges();
            }
        });
    }

    /**
     * When a menu is picked, that menu's article list opens as a detail screen.
     */
    @Subscribe
    public void onMenuEvent(MenusFragment.MenuSelectedEvent event) {
        TabNavigator.showMenuArticles(event.menu.getMenuId());
    }

    /**
     * The tab is selected first, so its pop of child screens happens before anything new is
     * pushed. A value of -1 means unset, and menuId wins over articleId: with menuId 5 and
     * articleId 10, menu 5's list opens and the article is ignored.
     */
    private void applyStartTo(StartTo startTo) {
        selectTab(startTo.tabType);
        if (startTo.menuId != -1) {
            Tab menuTab = findTab(Type.MENU);
            if (menuTab != null && menuTab.fragment != null) {
                ((MenusFragment) menuTab.fragment).setSelectedMenuId(startTo.menuId);
            }
            TabNavigator.showMenuArticles(startTo.menuId);
        } else if (startTo.articleId != -1) {
            TabNavigator.showArticle(startTo.articleId);
        }
    }

    /**
     * 같은 type의 탭을 새 탭으로 교체한다.
     */
    void updateTabs(List<Tab> newTabs) {
        // Each old tab is replaced by the first new tab with the same type, and the old fragment
        // is removed only if it was added. Old tabs with no match are kept. New tabs whose type
        // matches no old tab are dropped. The replacements are not added here; showTab adds them
        // on their next selection.
        List<Tab> updatedTabs = new ArrayList<Tab>();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Tab oldTab : tabs) {
            Tab newTab = oldTab;
            for (Tab t : newTabs) {
                if (t.type == oldTab.type) {
                    newTab = t;
                    if (oldTab.added) {
                        transaction.remove(oldTab.fragment);
                    }
                    break;
                }
            }
            updatedTabs.add(newTab);
        }
        transaction.commit();
        tabs = Collections.unmodifiableList(updatedTabs);
    }

    /**
     * The default tabs are used, never a passed list.
     */
    private void setupTabs(ViewGroup tabsView) {
        tabsView.setBackgroundColor(GlinkSdk.getTheme().secondaryColor);

        tabs = TabNavigator.defaultTabs();

        // In active mode the bar's width is set to the button width, and otherwise its height is
        // set to the button height. Each button is sized buttonWidth by buttonHeight either way.
        ViewGroup.LayoutParams layoutParams = tabsView.getLayoutParams();
        if (GlinkSdk.isActive()) {
            layoutParams.width = GlinkSdk.getState().buttonWidth;
        } else {
            layoutParams.height = GlinkSdk.getState().buttonHeight;
        }
        tabsView.setLayoutParams(layoutParams);

        for (Tab tab : tabs) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab, tabsView, false);
            GlinkSdk.getTheme().applyPrimaryBackground(v);
            TabViewHolder holder = new TabViewHolder(tab.type, v);
            holder.bind(tab);
            v.setTag(holder);
            int w = GlinkSdk.getState().buttonWidth;
            int h = GlinkSdk.getState().buttonHeight;
            tabsView.addView(v, new LinearLayout.LayoutParams(w, h));
        }
    }

    /**
     * Each button is rebound to the current tab of its own type, so changes from updateTabs,
     * hasNew or selectedType show up.
     */
    private void refreshTabBadges() {
        for (int i = 0; i < tabsView.getChildCount(); i++) {
            View v = tabsView.getChildAt(i);
            if (v.getTag() instanceof TabViewHolder) {
                TabViewHolder holder = (TabViewHolder) v.getTag();
                holder.bind(findTab(holder.tabType));
            }
        }
    }

    public void selectTab(Type type) {
        showTab(findTab(type));
    }

    /**
     * The order here is: hide progress, reset view state, pop child screens, then swap the tab
     * fragments. A fragment is added only if the tab was never added and its tag is not already in
     * the manager; otherwise it is shown. Other tabs are hidden only when present. The commit
     * allows state loss.
     */
    private void showTab(Tab tab) {
        hideProgress();
        resetViewState();
        TabNavigator.popToFirstChild();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Tab t : tabs) {
            if (t.fragment == null) {
                continue;
            }

            if (t.equals(tab)) {
                if (!t.added && getFragmentManager().findFragmentByTag(t.type.fragmentTag) == null) {
                    t.added = true;
                    transaction.add(R.id.tab_contents, t.fragment, t.type.fragmentTag);
                } else {
                    transaction.show(t.fragment);
                }
            } else if (getFragmentManager().findFragmentByTag(t.type.fragmentTag) != null) {
                transaction.hide(t.fragment);
            }
        }
        transaction.commitAllowingStateLoss();

        // findTab runs before selectedType is updated, so this is still the old tab. On the first
        // selection it finds nothing, and only the new tab is notified.
        Tab prevTab = findTab(this.selectedType);
        if (prevTab != null && prevTab.fragment instanceof ArticleEventListener) {
            ((ArticleEventListener) prevTab.fragment).onTabUnselected();
        }
        if (tab.fragment instanceof ArticleEventListener) {
            ((ArticleEventListener) tab.fragment).onTabSelected();
        }

        // Updated before refreshTabBadges, so bind marks the new tab as activated.
        this.selectedType = tab.type;
        refreshTabBadges();
    }

    private Tab findTab(Type type) {
        for (Tab tab : tabs) {
            if (tab.type == type) {
                return tab;
            }
        }
        return null;
    }

    public Type getSelectedType() {
        return selectedType;
    }

    /**
     * Both progress methods do nothing until onViewCreated has found the bar.
     */
    void showProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Holds one tab button's views. The icon is sized 19 by 19 and the NEW badge 11 by 11 through
     * the SDK state. In active mode the badge sits top-right with 7dp top and right margins;
     * otherwise it sits bottom-right with a 16dp right margin and an 8dp bottom margin.
     */
    private class TabViewHolder {
        final View tabView;
        final ImageView iconView;
        final ImageView newIconView;
        final Type tabType;

        TabViewHolder(Type tabType, View v) {
            this.tabType = tabType;
            tabView = v;
            iconView = (ImageView) v.findViewById(R.id.image_view);
            GlinkSdk.getState().setViewSize(iconView, 19, 19);

            newIconView = (ImageView) v.findViewById(R.id.new_icon);
            GlinkSdk.getState().setViewSize(newIconView, 11, 11);

            if (GlinkSdk.isActive()) { // 능동 모드 NEW 아이콘 마진값
                LayoutUtils.addRules(newIconView, Arrays.asList(RelativeLayout.ALIGN_PARENT_TOP,
                        RelativeLayout.ALIGN_PARENT_RIGHT));
                LayoutUtils.setMargins(newIconView, 0, LayoutUtils.dpToPx(7), LayoutUtils.dpToPx(7), 0);
            } else { // 기본 NEW 아이콘 마진값
                LayoutUtils.addRules(newIconView, Arrays.asList(RelativeLayout.ALIGN_PARENT_RIGHT,
                        RelativeLayout.ALIGN_PARENT_BOTTOM));
                LayoutUtils.setMargins(newIconView, 0, 0, LayoutUtils.dpToPx(16), LayoutUtils.dpToPx(8));
            }
        }

        /**
         * A tab of another type is ignored, so a holder only ever shows its own tab. The click
         * listener is replaced on each bind, so it always selects the tab passed in last.
         */
        void bind(final Tab tab) {
            if (tab.type != tabType) {
                return;
            }
            tabView.setActivated(tabType == selectedType);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab.type);
                }
            });

            iconView.setImageResource(tab.type.iconRes);
            int visibility = tab.hasNew ? View.VISIBLE : View.GONE;
            newIconView.setVisibility(visibility);
        }
    }
}

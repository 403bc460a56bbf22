/*
 * Shows one board's articles in a list with a menu header, pull-to-refresh, a write button and a
 * search button. refresh first loads the cafe response, which supplies the menu id for notice and
 * event tabs. It then hides the list, shows progress and asks the ArticleAdapter for page 1; the
 * adapter's load listener later restores the list, the header and the refresh spinner. The adapter
 * is registered on the event bus only between onResume and onPause, and onResume reloads only when
 * the list is empty or the menu changed. Writing opens a WriteFragment whose failures are turned
 * into dialogs.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.base.EmptyMessageListFragment;
import com.naver.glink.android.sdk.ui.base.ActivityStateUtils;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.squareup.otto.Subscribe;

public class ArticleListFragment extends EmptyMessageListFragment {

    /**
     * Bundle keys that carry the tab type and menu id from newInstance to onCreate.
     */
    private static final String ARG_TAB_TYPE_KEY = "com.naver.glink.ARG_TAB_TYPE";
    private static final String ARG_MENU_ID_KEY = "com.naver.glink.ARG_MENU_ID";
    private Tab.Type tabType;
    /**
     * -1 means no menu. Notice and event tabs overwrite this value in handleCafeResponse.
     */
    private int menuId;

    private ArticleAdapter adapter;
    /**
     * Either a list header view, when the SDK is active, or the portrait header already in the
     * layout. It is hidden while loading and shown when page 1 has articles.
     */
    private View headerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Shared by the toolbar and header search buttons. It does nothing until the adapter knows its
     * menu.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.getMenu() != null) {
                TabNavigator.showSearch(adapter.getMenu());
            }
        }
    };

    /**
     * A menu id of -1 leaves notice and event tabs to take theirs from the cafe response; other
     * tabs then show the no-menu message.
     */
    public static ArticleListFragment newInstance(Tab.Type tabType) {
        return newInstance(tabType, -1);
    }

    public static ArticleListFragment newInstance(Tab.Type tabType, int menuId) {
        ArticleListFragment fragment = new ArticleListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TAB_TYPE_KEY, tabType);
        args.putInt(ARG_MENU_ID_KEY, menuId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are kept by the framework across re-creation, so this restores the tab type
        // and menu id each time.
        if (getArguments() != null) {
            tabType = (Tab.Type) getArguments().get(ARG_TAB_TYPE_KEY);
            menuId = getArguments().getInt(ARG_MENU_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_articles, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the SDK is active, the header scrolls with the list as a header view and the
        // layout's portrait header is hidden.
        if (GlinkSdk.isActive()) {
            view.findViewById(R.id.header_for_portrait).setVisibility(View.GONE);

            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_articles_header, getListView(), false);
            getListView().addHeaderView(headerView);
        } else {
            headerView = view.findViewById(R.id.header_for_portrait);
        }

        adapter = new ArticleAdapter(getActivity());
        // No request starts in this method; loading begins from onResume, so swipeRefreshLayout,
        // assigned further down, is set before this listener runs.
        adapter.setLoadListener(new ArticleAdapter.ArticlesCallback() {
            @Override
            public void onPageLoaded(int pageNo, Responses.ArticlesResponse response, VolleyError error) {
                // A server error in the body and a network error are handled the same way: the
                // progress stops and the list shows what it held.
                if ((response != null && response.getError() != null) || error != null) {
                    showResponseError(response);
                    TabNavigator.hideProgress();
                    getListView().setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                TabNavigator.hideProgress();
                // Only page 1 fills the header, and the header is hidden when the menu has no
                // articles.
                if (pageNo == 1) {
                    applyMenu(response.menu);
                    headerView.setVisibility(response.articles.size() > 0 ? View.VISIBLE : View.GONE);
                }

                getListView().setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        adapter.attachToListView(getListView());

        // Sets the icon and message of the empty view shown when the adapter holds no rows.
        showEmptyView(R.drawable.gl_ls_icon_warningbic, R.string.empty_articles_message);
        // 어댑터 로딩중에 emptyView 안보이게 하기 위해서 초기에 invisible 처리
        getListView().getEmptyView().setVisibility(View.INVISIBLE);

        // This needs to be assigned before any load finishes, since the load listener stops its
        // spinner.
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears any checked row, then reloads the current menu from page 1.
                getListView().clearChoices();
                adapter.reloadForMenu(menuId);
            }
        });

        View writeView = view.findViewById(R.id.article_write);
        // Only menu tabs let the user write; other tab types hide the button.
        if (tabType.equals(Tab.Type.MENU)) {
            GlinkSdk.getTheme().applyIcon(writeView, R.drawable.gl_btn_flwrite);
            writeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWriteScreen();
                }
            });
        } else {
            writeView.setVisibility(View.GONE);
        }

        View backView = view.findViewById(R.id.back);
        // Back stays hidden here but is still wired to pop to the last child.
        backView.setVisibility(View.GONE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabNavigator.popToLastChild();
            }
        });

        View searchView = view.findViewById(R.id.search);
        GlinkSdk.getTheme().applyIcon(searchView, R.drawable.gl_btn_flsearch);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnClickListener(searchClickListener);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The adapter gets bus events only while resumed; updateMenuId reloads only an empty
        // list or a changed menu.
        BusProvider.getBus().register(adapter);
        updateMenuId(menuId);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume. Bus events that arrive while paused are not
        // applied to the list.
        BusProvider.getBus().unregister(adapter);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header views also receive clicks, so only Article items open an article.
        if (l.getItemAtPosition(position) instanceof Article) {
            TabNavigator.showArticle(((Article) l.getItemAtPosition(position)).articleId);
        }
    }

    /**
     * For example, when rows are already loaded for menu 5, updateMenuId(5) returns.
     * updateMenuId(7), or any call while the list is empty, stores the id and refreshes.
     */
    public void updateMenuId(int menuId) {
        boolean hasItems = adapter.getCount() > 0;
        if (hasItems && this.menuId == menuId) {
            return;
        }

        this.menuId = menuId;
        refresh();
    }


    @Override
    public void refresh() {
        // Does nothing before the view exists; onResume calls refresh again through updateMenuId
        // once it does.
        if (getView() == null) {
            return;
        }

        CacheRequests.loadCafeResponse(getActivity(), new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse cafeResponse) {
                handleCafeResponse(cafeResponse);
            }

            @Override
            public void onFailure(Responses.CafeResponse cafeResponse, VolleyError error) {
                handleCafeError(cafeResponse, error);
            }
        });
    }

    /**
     * Notice and event tabs always take their menu id from the cafe response, replacing the one
     * from the arguments.
     */
    private void handleCafeResponse(Responses.CafeResponse cafeResponse) {
        if (tabType == Tab.Type.NOTICE) {
            menuId = cafeResponse.noticeMenuId;
        }
        if (tabType == Tab.Type.EVENT) {
            menuId = cafeResponse.eventMenuId;
        }
        // -1, from the argument default or from the response, shows the no-menu message and loads
        // nothing.
        if (menuId == -1) {
            showMessage(R.string.no_menu_setting_message);
            return;
        }
        // Header, list and empty view stay hidden behind the progress indicator until the
        // adapter's load listener shows the list again.
        headerView.setVisibility(View.GONE);
        getListView().setVisibility(View.GONE);
        getListView().getEmptyView().setVisibility(View.GONE);
        TabNavigator.showProgress();
        adapter.reloadForMenu(menuId);
    }

    private void handleCafeError(Responses.CafeResponse response, VolleyError error) {
        // A failed cafe load only shows the error; no article request is made.
        showResponseError(response);
    }

    /**
     * Hides progress whenever the adapter finishes a page request, on success or failure.
     */
    @Subscribe
    public void onRefreshEvent(RefreshEvent refreshEvent) {
        TabNavigator.hideProgress();
    }


    /**
     * Fills both the list header and the header inside the empty view, so the menu name shows even
     * when there are no articles.
     */
    private void applyMenu(Menu menu) {
        if (menu == null) {
            return;
        }
        applyMenuHeader(headerView, menu);
        applyMenuHeader(getListView().getEmptyView().findViewById(R.id.empty_header_for_portrait), menu);
    }

    private void applyMenuHeader(View menuHeader, Menu menu) {
        int horizontalPadding = LayoutUtils.dpToPxAdaptive(24.0F, 18.0F);
        menuHeader.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, 0);

        TextView menuNameView = (TextView) menuHeader.findViewById(R.id.menu_name);
        // The menu name text is larger when the SDK is active.
        float textSize = GlinkSdk.isActive() ? 20.0F : 16.0F;
        menuNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        if (menuNameView != null) {
            menuNameView.setText(menu.getMenuName());
        }

        View searchView = menuHeader.findViewById(R.id.search_for_header);
        // The header's own search button stays hidden, while the toolbar search button is the
        // visible one.
        searchView.setVisibility(View.GONE);
        searchView.setOnClickListener(searchClickListener);
    }

    private void openWriteScreen() {
        // Menu id 0 is passed to the write screen as -1.
        WritingArticle article = WritingArticle
                .builder((0 == menuId) ? -1 : menuId, -1)
                .build();
        WriteFragment fragment = WriteFragment.newInstance(article);


        fragment.setFailureListener(new WriteFragment.OnWriteFailedListener() {
            @Override
            public void onWriteFailed(Responses.WriteArticleResponse response, VolleyError error) {
                if (response != null && response.getError() != null) {
                    // A join-required error offers a jump to the profile tab and goes back right
                    // away, without waiting for the dialog. Other server errors go back once the
                    // dialog is clicked.
                    if (response.getError().isNeedJoinError()) {
                        DialogHelper.
                                showConfirm(
                                        getFragmentManager(),
                                        response.getError().errorMessage,
                                        new DialogHelper.ConfirmDialogListener() {
                                            @Override
                                            public void onConfirm(DialogInterface dialog, int which) {
                                                TabNavigator.selectTab(Tab.Type.PROFILE);
                                            }
                                        }
                                );
                        ActivityStateUtils.goBack(getActivity());
                    } else {
                        DialogHelper.showConfirm(getFragmentManager(),
                                response.getError().errorMessage,
                                new DialogHelper.ConfirmDialogListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityStateUtils.goBack(getActivity());
                                    }
                                });
                    }
                    return;
                }

                // A failure with no server error in the response body is reported as a lost
                // connection.
                DialogHelper.showAlert(getFragmentManager(), getString(R.string.internet_not_connected_error));
            }
        });
        ActivityStateUtils.pushFragment(getActivity(), fragment);
    }


    /**
     * Empty marker event, posted by ArticleAdapter after each page request.
     */
    public static class RefreshEvent {
    }


}

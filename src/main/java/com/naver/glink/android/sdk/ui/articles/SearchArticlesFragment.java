/*
 * Shows a search screen that finds articles within one menu, switching its list between the saved
 * recent queries and paged search results. The query input, menu name, buttons and result count
 * exist twice: once in headerView and once in the list's empty view. updateHeaders binds both
 * copies from the shared fields menu, query and response. Typing goes through setQuery, and
 * performSearch hands menu and query to ArticleAdapter and saves the query to history. The
 * adapter's load callback stores the latest response and rebinds both copies. Picking a menu loads
 * the menu list once, shows a dialog, and applies the choice when the dialog's bus event arrives.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.ItemsDialogFragment;
import com.naver.glink.android.sdk.ui.base.EmptyMessageListFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.ByteLengthInputFilter;
import com.naver.glink.android.sdk.util.CountFormatter;
import com.naver.glink.android.sdk.util.DebouncedClickListener;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.util.SdkPreferences;
import com.naver.glink.android.sdk.util.SpannableBuilder;
import com.naver.glink.android.sdk.util.TextWatcherWrapper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SearchArticlesFragment extends EmptyMessageListFragment {

    private static final String LOG_TAG = SearchArticlesFragment.class.getName();

    /**
     * Bundle key under which newInstance stores the Menu parcelable that onCreate reads back.
     */
    private static final String ARG_MENU_KEY = "com.naver.glink.ARG_MENU";

    /**
     * Menu that scopes the search. bindHeader reads its name on every bind, and onItemClicked
     * replaces it.
     */
    private Menu menu;
    /**
     * Current query text, kept the same in both input copies. It is null until the user types or a
     * search runs.
     */
    private String query;
    /**
     * Latest page response delivered by articlesAdapter. It is null until a page arrives, and
     * performSearch resets it so an old count is not shown.
     */
    private Responses.ArticlesResponse response;
    /**
     * Menu list cached after the first load. Index 0 is the synthetic "all" menu, and the indices
     * match the dialog rows.
     */
    private List<Menu> menus;
    private ArticleAdapter articlesAdapter;
    private SearchHistoryAdapter historyAdapter;
    /**
     * Either a list header row (SDK active) or the fixed portrait header view, chosen in
     * onViewCreated.
     */
    private View headerView;

    /**
     * Limit passed to ByteLengthInputFilter on each query input.
     */
    private static final int MAX_QUERY_LENGTH = 100;

    public static SearchArticlesFragment newInstance(Menu menu) {
        SearchArticlesFragment fragment = new SearchArticlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MENU_KEY, menu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            menu = getArguments().getParcelable(ARG_MENU_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_articles, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In active mode the header becomes a list row that scrolls with the list, and the fixed
        // portrait header is hidden. The row is added before showHistory sets the first adapter.
        if (GlinkSdk.isActive()) {
            view.findViewById(R.id.header_for_portrait).setVisibility(View.GONE);
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_articles_search_header, getListView(), false);
            getListView().addHeaderView(headerView);
        }
        else {
            headerView = view.findViewById(R.id.header_for_portrait);
        }

        // The only call that passes true, so the click and text listeners are installed exactly
        // once on each header copy.
        updateHeaders(null, true);

        historyAdapter = new SearchHistoryAdapter(getActivity());

        articlesAdapter = new ArticleAdapter(getActivity());
        // Only successful pages update state; a null pageResponse leaves the screen unchanged.
        // Making the empty layout visible here means the "no results" message appears only after a
        // page has answered, because performSearch hid it.
        articlesAdapter.setLoadListener(new ArticleAdapter.ArticlesCallback() {
            @Override
            public void onPageLoaded(int page, Responses.ArticlesResponse pageResponse, VolleyError error) {
                if (pageResponse != null) {
                    response = pageResponse;
                    updateHeaders(response, false);
                    articlesAdapter.notifyDataSetChanged();
                    getEmptyLayout().setVisibility(View.VISIBLE);
                }
            }
        });

        // Starts in history mode without forcing the soft keyboard open.
        showHistory(false);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                TabNavigator.popToLastChild();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter receives bus events only between onResume and onPause.
        BusProvider.getBus().register(articlesAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(articlesAdapter);
    }

    /**
     * History rows hold Strings and header rows hold other objects, so only Article items open an
     * article.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l.getItemAtPosition(position) instanceof Article) {
            TabNavigator.showArticle(((Article) l.getItemAtPosition(position)).articleId);
        }
    }

    @Subscribe
    public void onModelChanged(GlinkSdk.GlinkModel model) {
        hideKeyboardFrom(getQueryInput());
    }


    //------------------------------------------------------------------------//
    // message: search query
    //------------------------------------------------------------------------//

    private void performSearch(String query) {
        // An empty query is ignored. When offline, an alert is shown and no state changes.
        if (CountFormatter.isNullOrEmpty(query)) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            DialogHelper.showAlert(getActivity().getFragmentManager(), getString(R.string.internet_not_connected_error));
            return;
        }

        hideKeyboard();
        setQuery(query);
        // Clears the old result and binds the headers again without its count.
        response = null;
        updateHeaders(response, false);
        TabNavigator.showProgress();

        // Switching the list to the article adapter ends history mode, which isShowingHistory
        // detects from the current list adapter.
        articlesAdapter.attachToListView(getListView());
        setListAdapter(articlesAdapter);
        articlesAdapter.setMenuAndQuery(menu, query);
        // The empty view is set to the search message but stays invisible until the load callback
        // shows it.
        showEmptyView(R.drawable.gl_img_search, R.string.empty_search_articles_message);
        getEmptyLayout().setVisibility(View.INVISIBLE);

        // The query is saved to history as soon as the search starts, whether or not it finds
        // results.
        SdkPreferences.addQueryHistory(getActivity(), query);
    }

    private void setQuery(String query) {
        // This equality check stops a loop. For example, typing "a" calls setQuery("a").
        // updateHeaders then calls setText("a") on the other input, whose watcher calls
        // setQuery("a") again, and that call returns here.
        if (TextUtils.equals(this.query, query)) {
            return;
        }
        this.query = query;
        updateHeaders(response, false);
    }


    //------------------------------------------------------------------------//
    // message: search history
    //------------------------------------------------------------------------//

    private boolean isShowingHistory() {
        // History mode is defined as historyAdapter being the list's current adapter. The null
        // check covers calls made before onViewCreated creates it.
        return historyAdapter != null && historyAdapter.equals(getListAdapter());
    }

    private void showHistory(boolean focusOnInput) {
        // History is reloaded from preferences only when switching into history mode; clearing
        // first avoids duplicate entries.
        if (!isShowingHistory()) {
            historyAdapter.clear();
            historyAdapter.addAll(SdkPreferences.getQueryHistories(getActivity()));
            setListAdapter(historyAdapter);

            // The scroll listener is installed only in active mode, because only there can the
            // input scroll away as a list row.
            if (GlinkSdk.isActive()) {
                getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {}

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // hide the keyboard once the header input scrolls out of view
                        if (firstVisibleItem > 0) {
                            if (getQueryInput().isFocused()) {
                                hideKeyboardFrom(getQueryInput());
                            }
                        }
                    }
                });
            }

            // Passing a null response hides the result count while history is shown.
            updateHeaders(null, false);
            showEmptyView(R.drawable.gl_img_search, R.string.empty_recently_search_message);
            getEmptyLayout().setVisibility(View.VISIBLE);
        }

        if (focusOnInput) {
            final EditText input = getQueryInput();
            input.requestFocus();
            // The soft keyboard is requested after 300 ms. If the fragment has been detached by
            // then, getActivity returns null and the resulting exception is caught and logged.
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "exception: " + e);
                    }
                }
            }, 300);
        }
    }


    //------------------------------------------------------------------------//
    // bind: search input, search button
    //------------------------------------------------------------------------//

    private EditText getQueryInput() {
        // Picks the input the user can see. When history has no entries the empty view is shown
        // and headerView is hidden, so the empty view's input is used.
        if (historyAdapter.getCount() == 0) {
            return (EditText) getListView().getEmptyView().findViewById(R.id.query_string);
        } else {
            return (EditText) headerView.findViewById(R.id.query_string);
        }
    }

    private void updateHeaders(Responses.ArticlesResponse response, boolean installListeners) {
        bindHeader(headerView, response, installListeners);
        bindHeader(getListView().getEmptyView(), response, installListeners);
        // headerView is hidden while the empty view is visible, so only one input copy is on
        // screen at a time.
        boolean isShowingEmpty = getListView().getEmptyView().getVisibility() == View.VISIBLE;
        headerView.setVisibility(isShowingEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * The headerView parameter shadows the field, because this method binds both the header and
     * the empty view.
     */
    private void bindHeader(View headerView, final Responses.ArticlesResponse response, boolean installListeners) {
        final TextView menuText = (TextView) headerView.findViewById(R.id.menu_name);
        final EditText input = (EditText) headerView.findViewById(R.id.query_string);
        Button showHistoriesButton = (Button) headerView.findViewById(R.id.show_histories_button);
        // The history button is hidden while history is already shown.
        showHistoriesButton.setVisibility(isShowingHistory()? View.GONE : View.VISIBLE);
        View stringDeletionButton = headerView.findViewById(R.id.query_string_deletion);
        View searchButton = headerView.findViewById(R.id.search);

        if (installListeners) {
            int padding = LayoutUtils.dpToPxAdaptive(24.0f, 18.0f);
            headerView.setPadding(padding, padding, padding, 0);

            menuText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlinkSdk.isActive() ? 20.0f : 16.0f);
            menuText.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    showMenuSelector();
                }
            });

            // Sets the initial enabled state; the later block updates it on every bind.
            searchButton.setEnabled(!CountFormatter.isNullOrEmpty(query));
            GlinkSdk.getTheme().applyPressableBackground(searchButton);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performSearch(query);
                }
            });

            // Clearing the query also clears both inputs, because setQuery rebinds them.
            stringDeletionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setQuery("");
                }
            });

            input.setFilters(new InputFilter[]{new ByteLengthInputFilter(MAX_QUERY_LENGTH)});
            // Each keystroke updates query and redraws the history rows, so highlightQuery marks
            // the new text.
            input.addTextChangedListener(new TextWatcherWrapper() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setQuery(s.toString());
                    if (isShowingHistory()) {
                        historyAdapter.notifyDataSetChanged();
                    }
                }
            });
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs a search; other actions return false
                    // so default handling continues.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        performSearch(query);
                        return true;
                    }
                    return false;
                }
            });
            showHistoriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHistory(true);
                }
            });
        }

        // Values are compared before setText. For the input this avoids moving the cursor and
        // firing the text watcher again.
        if (!TextUtils.equals(menuText.getText(), menu.getMenuName())) {
            menuText.setText(menu.getMenuName());
        }
        if (!TextUtils.equals(query, input.getText())) {
            input.setText(query);
            // Keeps the cursor at the end after the text is replaced programmatically.
            input.setSelection(input.length());
        }
        searchButton.setEnabled(!CountFormatter.isNullOrEmpty(query));
        stringDeletionButton.setVisibility(TextUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);

        ViewGroup searchedInfoLayout = (ViewGroup) headerView.findViewById(R.id.searched_info_layout);
        // The count appears only for a non-empty results page, not in history mode or before any
        // page arrives.
        if (isShowingHistory() || response == null || response.articles.isEmpty()) {
            searchedInfoLayout.setVisibility(View.GONE);
        } else {
            searchedInfoLayout.setVisibility(View.VISIBLE);

            TextView countText = (TextView) headerView.findViewById(R.id.searched_count);
            SpannableBuilder str = new SpannableBuilder();
            // Builds the label as the total count in the theme's primary color, followed by the
            // result text in black2.
            str.appendColored(getString(R.string.search_result_count, response.metadata.totalCount), GlinkSdk.getTheme().primaryColor);
            str.appendColored(getString(R.string.search_result_text), ContextCompat.getColor(getActivity(), R.color.black2));
            countText.setText(str.build());
        }
    }


    //------------------------------------------------------------------------//
    // select: menu
    //------------------------------------------------------------------------//

    private void showMenuSelector() {
        hideKeyboardFrom(getQueryInput());

        // On first use the menus are fetched. The Korean or global request is chosen by isKorean,
        // and the success path calls showMenuSelector again, which then takes the dialog branch.
        if (menus == null) {
            (GlinkSdk.isKorean() ? Requests.menusRequest(true) : GRequests.menusRequest(true))
                    .execute(getActivity(), new RequestListener(true) {
                @Override
                public void onSuccess(Response r) {
                    onMenusLoaded((Responses.MenusResponse) r);
                }

                private void onMenusLoaded(Responses.MenusResponse response) {
                    menus = new ArrayList<>();
                    // A synthetic "all" menu built from metadata.allPosts is placed first, ahead
                    // of the server menus.
                    menus.add(Menu.allMenu(response.metadata.allPosts));
                    menus.addAll(response.menus);
                    showMenuSelector();
                }
            });

        } else {
            List<String> menuNames = new ArrayList<>();
            // Stays -1 when no cached menu has the current menu's id, so no row is checked; if ids
            // repeat, the last match wins.
            int checkedItemIndex = -1;
            for (Menu item : menus) {
                menuNames.add(item.getMenuName());
                if (item.getMenuId() == menu.getMenuId()) {
                    checkedItemIndex = menuNames.size() - 1;
                }
            }

            DialogFragment dialog = ItemsDialogFragment.newInstance(getString(R.string.select_menu), menuNames, checkedItemIndex);
            //noinspection ResourceType
            dialog.show(getFragmentManager(), "SEARCH_MENU_DIALOG_TAG");
        }
    }

    @Subscribe
    public void onItemClicked(ItemsDialogFragment.ItemClickedEvent event) {
        // event.which indexes menus directly, because menuNames was built in the same order.
        if (TextUtils.equals(event.tag, "SEARCH_MENU_DIALOG_TAG")) {
            Menu selectedMenu = menus.get(event.which);
            // Picking the menu that is already selected does nothing.
            if (menu.getMenuId() == selectedMenu.getMenuId()) {
                return;
            }

            menu = selectedMenu;
            // With a query present, the search is re-run under the new menu; otherwise only the
            // menu name in the headers is updated.
            if (!TextUtils.isEmpty(query)) {
                performSearch(query);
            } else {
                updateHeaders(null, false);
            }
        }
    }


    //------------------------------------------------------------------------//
    // local model: search history
    //------------------------------------------------------------------------//

    class SearchHistoryAdapter extends ArrayAdapter<String> {

        public SearchHistoryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return buildItemView(position, convertView, parent);
        }

        private View buildItemView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are inflated only when no view can be reused; the side padding is set once at
            // inflation.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_articles_search_history, parent, false);
                int padding = LayoutUtils.dpToPxAdaptive(24.0f, 18.0f);
                view.setPadding(padding, 0, padding, 0);
            }

            // This local shadows the field: it is the saved history entry for this row, not the
            // current input.
            final String query = getItem(position);

            TextView history = (TextView) view.findViewById(R.id.history);
            history.setText(highlightQuery(query));
            history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performSearch(query);
                }
            });

            // Deleting removes the entry from preferences and from the adapter, so the list
            // updates without a reload.
            view.findViewById(R.id.delete_history).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    SdkPreferences.removeQueryHistory(getActivity(), query);
                    remove(query);
                }
            });

            applyTopPadding(position, view);

            return view;
        }

        /**
         * The first row gets 5 dp of top padding and the other rows get 0, which also resets
         * reused views.
         */
        private void applyTopPadding(int position, View view) {
            int topPadding = 0;
            if (position == 0) {
                topPadding = LayoutUtils.dpToPx(5.0f);
            }
            view.setPadding(
                    view.getPaddingLeft(), topPadding,
                    view.getPaddingLeft(), view.getPaddingBottom()
            );
        }
    }

    /**
     * Highlights occurrences of the current query inside a history entry using the theme's primary
     * color.
     */
    private CharSequence highlightQuery(String str) {
        return ArticleAdapter.highlightMatches(str, query, GlinkSdk.getTheme().primaryColor);
    }
}

/*
 * Backs an article list with pages fetched from the server. attachToListView sets this adapter and
 * a scroll listener on a ListView, and reloadForMenu or setMenuAndQuery start over from page 1.
 * Each request is built by createPageRequest: a page-numbered search when a query is set,
 * otherwise a request keyed on the last article id of the previous response. handleSuccess appends
 * the rows and advances loadedPageCount, and handleFinally notifies the bus and the load listener.
 * pendingRequest, loadedPageCount and lastResponse together decide whether another page may be
 * requested. While registered on the bus, the adapter patches or reloads rows after deletes,
 * saves, comments and likes made elsewhere.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.article.ArticleActions;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.article.CommentFragment;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ArticleAdapter extends ArrayAdapter<Article> {

    /**
     * Rows left below the visible ones at which the next page is requested. With 20 rows loaded,
     * the first visible at 6 and 5 visible, 6 + 5 + 10 = 21 exceeds 20, so a load starts.
     */
    private static final int PREFETCH_COUNT = 10;
    /** 더 이상 불러올 페이지가 없는 상태 */
    private static final int NO_MORE_PAGES = -1;

    /**
     * Non-null while a page request is in flight. loadMore skips while it is set, reloadForMenu
     * cancels it, and handleFinally clears it.
     */
    private Request<Responses.ArticlesResponse> pendingRequest;
    /**
     * With -1, loadNextPage does nothing. reloadForMenu sets it, and it is sent with every
     * request.
     */
    private int menuId;
    /**
     * Taken from the first page's response only when still null. reloadForMenu resets it to null.
     */
    private Menu menu;
    /**
     * Number of pages loaded so far. 0 means nothing is loaded yet, and NO_MORE_PAGES means the
     * last page has been reached.
     */
    private int loadedPageCount;
    /**
     * A non-empty value switches requests to search mode and changes which metadata flag marks the
     * last page.
     */
    private String searchQuery;
    private ArticlesCallback loadListener;
    /**
     * The most recent successful response. Its metadata.lastArticleId is the cursor for the next
     * non-search page; null after a reload means the cursor is -1.
     */
    private Responses.ArticlesResponse lastResponse;
    private static final int PAGE_SIZE = 20;
    /**
     * Values returned by getItemViewType. getViewTypeCount's 4 must cover them, because ListView
     * recycles rows only between items of the same type.
     */
    private static final int VIEW_TYPE_PLAIN = 0;
    private static final int VIEW_TYPE_THUMBNAIL = 1;
    private static final int VIEW_TYPE_PLAIN_TWO_LINE = 2;
    private static final int VIEW_TYPE_THUMBNAIL_TWO_LINE = 3;

    public ArticleAdapter(Context context) {
        // Starts with an empty list and resource id 0, since getView inflates its own layout.
        super(context, 0, new ArrayList<Article>());
    }

    /**
     * Replaces the list's scroll listener, so scrolling near the end requests further pages
     * through loadMore.
     */
    public void attachToListView(ListView listView) {
        listView.setAdapter(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // While nothing has loaded, including after a failed first page, scrolling never
                // starts page 1; only reloadForMenu does.
                if (loadedPageCount == 0) {
                    return;
                }

                // This fires on every scroll callback near the end; loadMore's guards keep it to
                // one request at a time.
                if (totalItemCount < firstVisibleItem + visibleItemCount + PREFETCH_COUNT) {
                    loadMore();
                }
            }
        });
    }

    /**
     * Cancels any in-flight request and resets paging and menu state, so the next request is page
     * 1 with cursor -1. The old rows stay until page 1 succeeds and handleSuccess clears them.
     */
    public void reloadForMenu(int menuId) {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        this.menuId = menuId;
        this.loadedPageCount = 0;
        this.menu = null;
        this.lastResponse = null;
        loadNextPage();
    }

    /**
     * Empties the list at once. A non-empty query loads page 1 of the search for the menu's id; an
     * empty query loads nothing.
     */
    public void setMenuAndQuery(Menu menu, String searchQuery) {
        this.searchQuery = searchQuery;
        clear();
        if (!TextUtils.isEmpty(searchQuery)) {
            reloadForMenu(menu.getMenuId());
        }
        // Assigned after reloadForMenu, which nulls menu, so the given menu survives.
        // handleSuccess then keeps it instead of taking response.menu.
        this.menu = menu;
    }

    private void loadMore() {
        if (pendingRequest != null) {
            return;
        }

        // The last page was already reached. Without this check, page would be computed as
        // NO_MORE_PAGES + 1 = 0.
        if (loadedPageCount == NO_MORE_PAGES) {
            return;
        }

        loadNextPage();
    }

    private void loadNextPage() {
        if (this.menuId == -1) {
            return;
        }
        // Pages start at 1. After a reload loadedPageCount is 0, so page is 1, which handleSuccess
        // treats as a fresh list.
        final int page = this.loadedPageCount + 1;

        pendingRequest = createPageRequest(page);
        // The constructor's context must be an Activity, or this cast throws. page is captured per
        // request, so both callbacks report the page that request asked for.
        pendingRequest.execute((Activity) getContext(), new RequestListener<Responses.ArticlesResponse>() {
            @Override
            public void onSuccess(Responses.ArticlesResponse response) {
                handleSuccess(page, response);
            }
            @Override
            public void onFinally(Responses.ArticlesResponse response, VolleyError error) {
                handleFinally(page, response, error);
            }
        });
    }

    private boolean isSearching() {
        return ! TextUtils.isEmpty(searchQuery);
    }

    /**
     * Search paginates by page number, while plain listing paginates by the last article id seen.
     * Each branch picks Requests when GlinkSdk.isKorean() holds and GRequests otherwise.
     */
    private Request<Responses.ArticlesResponse> createPageRequest(int page) {
        if (isSearching()) {
            if (GlinkSdk.isKorean()) {
                return Requests.searchRequest(menuId, searchQuery, page, PAGE_SIZE);
            }
            return GRequests.searchRequest(menuId, searchQuery, page, PAGE_SIZE);
        }

        // -1 asks for the first page, as after reloadForMenu clears lastResponse.
        int lastArticleId = lastResponse == null ? -1 : lastResponse.metadata.lastArticleId;
        if (GlinkSdk.isKorean()) {
            return Requests.articlesRequest(menuId, lastArticleId, PAGE_SIZE);
        }
        return GRequests.articlesRequest(menuId, lastArticleId, PAGE_SIZE);
    }

    /**
     * Page 1 replaces the rows instead of appending, so a reload swaps in fresh data only once it
     * arrives.
     */
    private void handleSuccess(int page, Responses.ArticlesResponse response) {
        if (page == 1) {
            clear();
            if (menu == null) {
                menu = response.menu;
            }
        }

        addAll(response.articles);

        lastResponse = response;
        // For example, after page 2 succeeds with the last-page flag false, 1 becomes 2. An empty
        // article list instead sets NO_MORE_PAGES, and loadMore stops.
        loadedPageCount = isLastPage(response) ? NO_MORE_PAGES : loadedPageCount + 1;
    }

    /**
     * Runs after each request, whether it succeeded or failed. The RefreshEvent lets subscribers
     * hide progress. pendingRequest is cleared last, after the listener has run, which re-enables
     * loadMore.
     */
    private void handleFinally(int page, Responses.ArticlesResponse response, VolleyError error) {
        BusProvider.getBus().post(new ArticleListFragment.RefreshEvent());
        if (loadListener != null) {
            loadListener.onPageLoaded(page, response, error);
        }

        pendingRequest = null;
    }

    /**
     * An empty page ends paging in both modes. Otherwise search reads metadata.isLastPage and
     * plain listing reads metadata.isLast.
     */
    private boolean isLastPage(Responses.ArticlesResponse response) {
        if (response.articles.isEmpty()) {
            return true;
        }
        return isSearching() ? response.metadata.isLastPage : response.metadata.isLast;
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Compares the article's measured info width plus the space the row reserves (84 dp, or 146 dp
     * with a thumbnail) against the screen width in pixels. At 3 px per dp, a thumbnail row
     * reserves 438 px, so infos 700 px wide on a 1080 px screen need two lines (1138 > 1080).
     */
    private boolean needsTwoLines(Article item) {
        int margin = 0;
        if (item.thumbnailImage == null) {
            margin = LayoutUtils.dpToPx(84.0F);
        } else {
            margin = LayoutUtils.dpToPx(146.0F);
        }
        return GlinkSdk.getState().getScreenSize().x < item.getMeasureInfosWidth(getContext()) + margin;
    }

    /**
     * Combines thumbnail presence and line count into one of the four types, which decides the
     * stubs getView inflates.
     */
    @Override
    public int getItemViewType(int position) {
        Article item = getItem(position);
        if (item.thumbnailImage == null) {
            return needsTwoLines(item) ? VIEW_TYPE_PLAIN_TWO_LINE : VIEW_TYPE_PLAIN;
        } else {
            return needsTwoLines(item) ? VIEW_TYPE_THUMBNAIL_TWO_LINE : VIEW_TYPE_THUMBNAIL;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        final View view;
        // Stubs are inflated only for new rows. A recycled convertView already has the stubs for
        // this position's type, because ListView hands rows back by type.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_articles_article, parent, false);

            // Low-version devices get the thumbnail stub on the right; others get it on the left.
            if (GlinkSdk.isLowVersion()) {
                view.findViewById(R.id.right_thumbnail_view_stub).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.left_thumbnail_view_stub).setVisibility(View.VISIBLE);
            }

            switch (type) {
                case VIEW_TYPE_PLAIN:
                case VIEW_TYPE_THUMBNAIL:
                    view.findViewById(R.id.infos_view_stub).setVisibility(View.VISIBLE);
                    break;
                case VIEW_TYPE_PLAIN_TWO_LINE:
                case VIEW_TYPE_THUMBNAIL_TWO_LINE:
                    view.findViewById(R.id.two_line_infos_view_stub).setVisibility(View.VISIBLE);
                    break;
            }

            // 24 or 18 dp, chosen by dpToPxAdaptive. It is set once per new row, kept on
            // recycling, and reused by applyBottomPadding.
            int horizontalPadding = LayoutUtils.dpToPxAdaptive(24.0F, 18.0F);
            view.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        } else {
            view = convertView;
        }

        // The holder is built after the stubs are inflated, so its findViewById calls reach views
        // inside them. It is cached in the tag for recycled rows.
        ArticleViewHolder holder = (ArticleViewHolder) view.getTag();
        if (holder == null) {
            holder = new ArticleViewHolder(view);
            view.setTag(holder);
        }

        // Passing searchQuery makes bind highlight the query terms in the title while a search is
        // active.
        holder.bind(getContext(), getItem(position), ArticleViewHolder.Type.ARTICLES, searchQuery);

        applyBottomPadding(position, view);

        return view;
    }

    // 마지막 아이템에만 하단 여백을 준다
    private void applyBottomPadding(int position, View view) {
        // Stays 0 for other positions, so a recycled row drops the 5 dp it may have carried as the
        // last row.
        int bottomPadding = 0;
        if (position == getCount() - 1) {
            bottomPadding = LayoutUtils.dpToPx(5.0F);
        }
        // Right padding is copied from the left side, which getView set to the same value.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingLeft(), bottomPadding);
    }


    /**
     * Holds a single listener, replaced on each call. handleFinally calls it after every request.
     */
    public void setLoadListener(ArticlesCallback loadListener) {
        this.loadListener = loadListener;
    }


    /**
     * Receives the outcome of every page request from handleFinally, with the page number that
     * request used.
     */
    interface ArticlesCallback {
        void onPageLoaded(int pageNo, Responses.ArticlesResponse response, VolleyError error);
    }

    /**
     * Bus subscriber that fires only while the adapter is registered. Ids not among the loaded
     * rows are ignored.
     */
    @Subscribe
    public void onArticleDeleted(ArticleActions.DeletedArticle event) {
        Article deleted = findArticleById(event.articleNo);
        if (deleted == null) {
            return;
        }
        remove(deleted);
        notifyDataSetChanged();
    }

    /**
     * Reloads from page 1 when the saved article's menu is the one shown, or when menuId is 0.
     */
    @Subscribe
    public void onArticleSaved(WriteFragment.SavedArticle event) {
        if (menuId == event.savedResponse.menuId || menuId == 0) {
            reloadForMenu(menuId);
        }
    }

    /**
     * Ignores missing or unsuccessful post responses and articles that are not currently loaded.
     */
    @Subscribe
    public void onCommentSubmitted(CommentFragment.CommentSaveEvent event) {
        if (event.postResponse == null || ! event.postResponse.success) {
            return;
        }

        Article article = findArticleById(event.comment.articleId);
        if (article == null) {
            return;
        }

        // The result of a successful post carries the comment totals.
        article.commentCount = event.postResponse.result.count.total;
        notifyDataSetChanged();
    }

    /**
     * Applies the same count update as onCommentSubmitted for a different event, keyed by
     * event.articleId.
     */
    @Subscribe
    public void onCommentPostResult(CommentFragment.CommentPostResult event) {
        if (event.response == null || ! event.response.success) {
            return;
        }

        Article article = findArticleById(event.articleId);
        if (article == null) {
            return;
        }

        article.commentCount = event.response.result.count.total;
        notifyDataSetChanged();
    }


    /**
     * Copies the new like count and liked flag, so the row's number and like icon refresh without
     * a reload.
     */
    @Subscribe
    public void onArticleLikeChanged(ArticleFragment.ArticleLikeChangedEvent event) {
        Article article = findArticleById(event.articleId);
        if (article == null) {
            return;
        }

        article.likeCount = event.likeCount;
        article.likeIt = event.likeIt;
        notifyDataSetChanged();
    }


    /**
     * Scans the loaded rows in order and returns the first match, or null when the id is absent.
     */
    private Article findArticleById(int articleId) {
        Article article = null;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).articleId == articleId) {
                article = getItem(i);
                break;
            }
        }
        return article;
    }

    /**
     * Matches each whitespace-separated query term case-insensitively and colors every
     * non-overlapping occurrence; spans of different terms may overlap. For text "Hello World" and
     * query "o wor", the ranges 4-5, 7-8 and 6-9 are colored.
     */
    public static CharSequence highlightMatches(String text, String query, int highlightColor) {
        final SpannableStringBuilder highlighted = new SpannableStringBuilder(text);

        if (TextUtils.isEmpty(query)) {
            return highlighted;
        }

        // Lowercasing assumes the length stays the same, so indexes in lowerText match those in
        // text.
        String lowerText = text.toLowerCase();
        // Splitting on single whitespace characters yields empty terms for repeated spaces, and
        // the loop skips them.
        String[] terms = TextUtils.split(query.toLowerCase(), "\\s");
        for (String term : terms) {
            if (TextUtils.isEmpty(term)) {
                continue;
            }
            int termLength = term.length();
            int start = TextUtils.indexOf(lowerText, term);

            while (start != -1) {
                highlighted.setSpan(new ForegroundColorSpan(highlightColor), start, start + termLength,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The search resumes after the end of the match, so "aa" in "aaa" matches only at
                // index 0.
                start = TextUtils.indexOf(lowerText, term, start + termLength);
            }
        }
        return highlighted;
    }
}

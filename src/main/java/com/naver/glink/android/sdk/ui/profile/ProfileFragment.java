/*
 * Shows a member's profile as a scrolling list: a header row with written, commented and liked
 * counts that switch between three listings, followed by article rows fetched page by page from
 * the server. The inner adapter holds mixed items, where Integer markers stand for the header and
 * empty rows and Article objects stand for posts. The adapter's reload resets the shared paging
 * fields (page, loadedCount, request) and calls loadNextPage. The scroll listener calls
 * loadNextPage again near the bottom, and a successful response appends rows, updates the header
 * counts and sets page to -1 once the last page is detected. Swipe refresh and the two bus
 * subscribers re-run the load.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;
import com.naver.glink.android.sdk.ui.article.ArticleActions;
import com.naver.glink.android.sdk.ui.articles.ArticleViewHolder;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ProfileFragment extends BaseListFragment {
    /**
     * Page length used for end detection: a response with fewer articles than this ends paging for
     * the write listing and for the Korean like listing.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * A next page is requested when the last visible position plus 5 exceeds the item count. With
     * 12 items, last visible position 7 gives 12, which is not above 12, so nothing loads;
     * position 8 gives 13 and triggers a load.
     */
    private static final int LOAD_MORE_THRESHOLD = 5;

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_OTHER_PROFILE_ID = "com.naver.glink.OTHERPROFILE_ID";
    private static final String ARG_IS_WRITER = "com.naver.glink.ISWRITER";
    private static final String ARG_WRITE_COUNT = "com.naver.glink.WRITE_COUNT";
    private static final String ARG_COMMENT_COUNT = "com.naver.glink.COMMENT_COUNT";
    private static final String ARG_LIKE_COUNT = "com.naver.glink.LIKE_COUNT";
    private static final String ARG_TYPE = "com.naver.glink.TYPE";

    /**
     * "-1" doubles as the first-page paging value and as the profile id when none is given;
     * NO_ID_INT marks a deleted article row and is the default paging value.
     */
    public static final int ARG_NO_ID = -1;
    public static final String NO_ID_STRING = "-1";
    public static final int NO_ID_INT = -1;

    /**
     * Listing codes sent with the request and compared in every per-type switch; the adapter turns
     * any other value into TYPE_WRITE.
     */
    public static final String TYPE_WRITE = "W";
    public static final String TYPE_COMMENT = "C";
    public static final String TYPE_LIKE = "L";

    private SwipeRefreshLayout swipeRefreshLayout;

    private ProfileArticlesAdapter adapter;

    /**
     * Request in flight. While it is non-null, loadNextPage returns at once; onFinally and reload
     * clear it.
     */
    private Request<Responses.MemberArticlesResponse> request;

    /**
     * Starts at 1, goes up by one after each appended page, and is -1 once no more pages exist,
     * which stops scroll loading. The comment listing sends it as its paging value.
     */
    private int page = 1;
    /**
     * Articles received since the last reload. While it is zero, scroll events load nothing, so
     * the first page comes only from reload.
     */
    private int loadedCount = 0;

    /**
     * Header counts: they start from the arguments, and each successful load overwrites the one
     * for the current listing with metadata.totalCount.
     */
    private int writeCount;
    private int commentCount;
    private int likeCount;

    private String otherProfileId;
    private boolean isWriter;
    private String type;

    /**
     * Latest successful response; its nextOffset is the paging value for the non-Korean like
     * listing.
     */
    private Responses.MemberArticlesResponse lastResponse;

    public ProfileFragment() {
    }

    /**
     * Delegates with NO_ID_STRING as the profile id.
     */
    public static ProfileFragment newInstance(int writeCount, int commentCount, int likeCount, boolean isWriter, String type) {
        return newInstance(NO_ID_STRING, writeCount, commentCount, likeCount, isWriter, type);
    }

    /**
     * Puts every value in the arguments Bundle so a framework-recreated instance gets the same
     * values; onCreate copies them into fields.
     */
    public static ProfileFragment newInstance(String otherProfileId, int writeCount, int commentCount, int likeCount, boolean isWriter, String type) {
        Bundle bundle = new Bundle();
        ProfileFragment profileFragment = new ProfileFragment();
        bundle.putString(ARG_OTHER_PROFILE_ID, otherProfileId);
        bundle.putBoolean(ARG_IS_WRITER, isWriter);
        bundle.putInt(ARG_WRITE_COUNT, writeCount);
        bundle.putInt(ARG_COMMENT_COUNT, commentCount);
        bundle.putInt(ARG_LIKE_COUNT, likeCount);
        bundle.putString(ARG_TYPE, type);
        profileFragment.setArguments(bundle);
        return profileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, so type is null and the adapter falls
        // back to TYPE_WRITE.
        if (getArguments() != null) {
            otherProfileId = getArguments().getString(ARG_OTHER_PROFILE_ID);
            isWriter = getArguments().getBoolean(ARG_IS_WRITER);
            writeCount = getArguments().getInt(ARG_WRITE_COUNT);
            commentCount = getArguments().getInt(ARG_COMMENT_COUNT);
            likeCount = getArguments().getInt(ARG_LIKE_COUNT);
            type = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored instance is not rebuilt; the SDK UI is detached instead, as the tabs and the
        // write screen do.
        if (savedInstanceState != null) {
            GlinkSdk.detachGlinkSafely(getActivity());
            return;
        }

        // 스와이프 새로고침
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Drops checked positions before the rows under them are removed and refetched.
                getListView().clearChoices();
                // refresh clears articles without the progress overlay, because the swipe spinner
                // is already showing; onFinally stops it.
                refresh();
            }
        });

        // The adapter copies the fragment's type when it is constructed, so onCreate must have run
        // first.
        adapter = new ProfileArticlesAdapter(getActivity());
        setListAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Right after reload, or before the first page arrives, scrolling must not start a
                // second first-page request.
                if (loadedCount == 0) {
                    return;
                }

                // page == -1 marks that the last page was already received.
                if (absListView.getLastVisiblePosition() + LOAD_MORE_THRESHOLD > totalItemCount && page != -1) {
                    loadNextPage();
                }
            }
        });

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the previous screen in the tab stack.
                TabNavigator.popToLastChild();
            }
        });

        // The header is added once. Reloads keep it, because removeArticles removes only Article
        // items. The first load does not clear, since only the header is present.
        adapter.addHeader();
        adapter.reload(false, true, true);
    }

    @Override
    public void refresh() {
        // adapter is null when a restored instance returned early from onViewCreated or before the
        // view exists; the bus handlers can still call refresh then.
        if (adapter != null) {
            adapter.reload(true, true, false);
        }
    }

    private void loadNextPage() {
        // Allows only one request at a time; scroll callbacks that arrive while one is pending are
        // dropped.
        if (request != null) {
            return;
        }

        // First-page values. Later pages derive the value and key from the last list item through
        // getPagingValue and getPagingKey.
        String paging = String.valueOf(ARG_NO_ID);
        String pagingKey = ProfileArticlesAdapter.KEY_LAST_ARTICLE_ID;

        // Paging is taken from the last row only when that row is an Article, not a header or
        // empty marker.
        if (adapter != null && adapter.getCount() > 3 && adapter.getItem(adapter.getCount() - 1) instanceof Article) {
            paging = getPagingValue((Article) adapter.getItem(adapter.getCount() - 1));
            pagingKey = getPagingKey();
        }

        // Drops a leftover empty marker so it does not sit above the rows about to be added.
        adapter.removeEmpty();


        if (GlinkSdk.isKorean()) {
            // Korean and non-Korean SDK states use different request builders with the same paging
            // arguments.
            request = Requests.otherMemberArticleRequest(adapter.getType(), paging, pagingKey, otherProfileId);
        } else if (GlinkSdk.isNotKorean()) {
            request = GRequests.memberArticleRequest(adapter.getType(), paging, pagingKey, otherProfileId);
        }
        request.execute(getActivity(), new RequestListener<Responses.MemberArticlesResponse>() {
            @Override
            public void onSuccess(Responses.MemberArticlesResponse memberArticlesResponse) {
                // Kept for getPagingValue on the next non-Korean like page.
                lastResponse = memberArticlesResponse;

                // The count grows before the totalCount check below, so that check sees this page
                // included.
                loadedCount += memberArticlesResponse.articles.size();
                // 게시글 더보기.
                if (!TYPE_LIKE.equals(adapter.getType()) && memberArticlesResponse.metadata.totalCount < loadedCount) {
                    // For write and comment listings, a running count above the server total stops
                    // paging and discards this page without adding it. For example, a total of 10
                    // with 10 already loaded and 3 more received gives 13, so the 3 are dropped
                    // and counts are not updated.
                    page = -1;
                    return;
                }
                // Appended after the existing items, so the header stays at position 0.
                adapter.addAll(memberArticlesResponse.articles);
                page++;

                // loadedCount is zero here only when the first page since reload came back with no
                // articles, so exactly one empty row follows the header.
                if (loadedCount == 0) {
                    // 데이터 없을때 처리.
                    adapter.addEmpty();
                }

                // End detection differs by listing; see isLastArticlePage.
                if (isLastArticlePage(memberArticlesResponse)) {
                    page = -1;
                }

                // Only the count of the listing just loaded is replaced by the server total.
                if (TYPE_WRITE.equals(adapter.getType())) {
                    writeCount = memberArticlesResponse.metadata.totalCount;
                } else if (TYPE_COMMENT.equals(adapter.getType())) {
                    commentCount = memberArticlesResponse.metadata.totalCount;
                } else if (TYPE_LIKE.equals(adapter.getType())) {
                    likeCount = memberArticlesResponse.metadata.totalCount;
                }
                // Redraws the header row in place if it is on screen.
                adapter.updateHeaderCounts();

                onLoaded();
            }

            @Override
            public void onFailure(Responses.MemberArticlesResponse response, VolleyError error) {
                super.onFailure(response, error);

                // page and loadedCount are left unchanged, so a later scroll or swipe can retry
                // the same page.
                showResponseError(response);
            }

            @Override
            public void onFinally(Responses.MemberArticlesResponse response, VolleyError error) {
                // Clearing the request lets the next loadNextPage proceed; both progress
                // indicators are stopped here.
                request = null;
                TabNavigator.hideProgress();

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Builds the paging value for the next page from the last article. Write sends its articleId.
     * Comment sends page, which after the first success is already 2, so it names the next page.
     * Like sends the last response's nextOffset when not Korean, else the article's liked
     * date-time. Unknown types send "-1".
     */
    private String getPagingValue(Article article) {
        switch (adapter.getType()) {
            case TYPE_WRITE:
                return String.valueOf(article.articleId);
            case TYPE_COMMENT:
                return String.valueOf(page);
            case TYPE_LIKE:
                if (GlinkSdk.isNotKorean() && lastResponse != null) {
                    return String.valueOf(lastResponse.metadata.nextOffset);
                }
                return article.likedItDateTime;
            default:
                return String.valueOf(NO_ID_INT);
        }
    }

    /**
     * Returns the query key paired with getPagingValue; both switches must stay in step per type.
     */
    private String getPagingKey() {
        switch (adapter.getType()) {
            case TYPE_WRITE:
                return ProfileArticlesAdapter.KEY_LAST_ARTICLE_ID;
            case TYPE_COMMENT:
                return ProfileArticlesAdapter.KEY_PAGE;
            case TYPE_LIKE:
                if (GlinkSdk.isNotKorean()) {
                    return ProfileArticlesAdapter.KEY_OFFSET;
                }
                return ProfileArticlesAdapter.KEY_LAST_LIKED_DATETIME;
            default:
                return ProfileArticlesAdapter.KEY_LAST_ARTICLE_ID;
        }
    }

    /**
     * Write and Korean like listings end when a page holds fewer than 10 articles, so 7 ends
     * paging and exactly 10 allows one more request. Comment uses the server's isLastPage flag.
     * Non-Korean like ends on lastPage or nextOffset -1.
     */
    private boolean isLastArticlePage(Responses.MemberArticlesResponse memberArticlesResponse) {
        switch (adapter.getType()) {
            case TYPE_WRITE:
                return memberArticlesResponse.articles.size() < PAGE_SIZE;
            case TYPE_COMMENT:
                return memberArticlesResponse.metadata.isLastPage;
            case TYPE_LIKE:
                if (GlinkSdk.isNotKorean()) {
                    return memberArticlesResponse.metadata.lastPage || memberArticlesResponse.metadata.nextOffset == -1;
                }
                return memberArticlesResponse.articles.size() < PAGE_SIZE;
            default:
                return false;
        }
    }

    /**
     * Returns true when the member response holds fewer than PAGE_SIZE articles for the write,
     * comment or like listing, and false for any other type.
     */
    private boolean isLastMemberPage(Responses.MemberResponse memberResponse) {
        switch (adapter.getType()) {
            case TYPE_WRITE:
                return memberResponse.articles.size() < PAGE_SIZE;
            case TYPE_COMMENT:
                return memberResponse.articles.size() < PAGE_SIZE;
            case TYPE_LIKE:
                return memberResponse.articles.size() < PAGE_SIZE;
            default:
                return false;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // 헤더, 빈화면인 경우에는 클릭이 동작하지 않도록.
        if (l.getItemAtPosition(position) instanceof Article) {
            // Opens the tapped article by its id.
            TabNavigator.showArticle(((Article) l.getItemAtPosition(position)).articleId);
        }
    }

    /**
     * List items are Objects. An Integer item's value is its own view type (header 0, empty 5,
     * pending 6), while Article items map to 1–4 or 7 through getItemViewType.
     */
    private class ProfileArticlesAdapter extends ArrayAdapter<Object> {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ARTICLE = 1;
        private static final int VIEW_TYPE_ARTICLE_THUMB = 2;
        private static final int VIEW_TYPE_ARTICLE_TWO_LINE = 3;
        private static final int VIEW_TYPE_ARTICLE_TWO_LINE_THUMB = 4;
        private static final int VIEW_TYPE_EMPTY = 5;
        private static final int VIEW_TYPE_PENDING = 6;
        private static final int VIEW_TYPE_DELETED = 7;

        /**
         * Paging query keys paired with values in getPagingValue.
         */
        private static final String KEY_LAST_ARTICLE_ID = "lastArticleId";
        private static final String KEY_PAGE = "page";
        private static final String KEY_LAST_LIKED_DATETIME = "lastLikedItDateTime";
        private static final String KEY_OFFSET = "offset";

        /**
         * Current listing of the adapter; the header buttons change this field, not the fragment's
         * type.
         */
        private String type;

        public ProfileArticlesAdapter(Context context) {
            super(context, 0, new ArrayList<Object>());
            type = ProfileFragment.this.type;

            // Guarantees type is one of the three codes, so the string switches on getType never
            // get null.
            if (!ProfileFragment.TYPE_WRITE.equals(type) && !ProfileFragment.TYPE_COMMENT.equals(type) && !ProfileFragment.TYPE_LIKE.equals(type)) {
                type = ProfileFragment.TYPE_WRITE;
            }
        }

        private boolean needsTwoLines(Article article) {
            // Left margin before the info line: 84dp without a thumbnail, 146dp with one. At 3x
            // density a thumbnail gives 438px, and an info width of 700px exceeds a 1080px screen,
            // so two lines are used.
            int infosMarginLeft = article.thumbnailImage == null ? LayoutUtils.dpToPx(84.0F) : LayoutUtils.dpToPx(146.0F);
            return GlinkSdk.getState().getScreenSize().x < infosMarginLeft + article.getMeasureInfosWidth(getContext());
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof Article) {
                if (((Article) item).thumbnailImage == null) {
                    return needsTwoLines((Article) item) ? VIEW_TYPE_ARTICLE_TWO_LINE : VIEW_TYPE_ARTICLE;
                } else {
                    // Only thumbnail rows are checked for the deleted marker id.
                    if (((Article) item).articleId == NO_ID_INT) {
                        return VIEW_TYPE_DELETED;
                    }
                    return needsTwoLines((Article) item) ? VIEW_TYPE_ARTICLE_TWO_LINE_THUMB : VIEW_TYPE_ARTICLE_THUMB;
                }
            }
            // Non-Article items are Integer markers whose value is the view type itself.
            return ((Integer) item).intValue();
        }

        @Override
        public int getViewTypeCount() {
            // Matches the eight constants 0–7. ListView recycles convertView per type, so each
            // branch of getView receives a view of its own layout.
            return 8;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            switch (getItemViewType(position)) {
                case VIEW_TYPE_HEADER:
                    return getHeaderView(convertView, parent);
                case VIEW_TYPE_ARTICLE:
                case VIEW_TYPE_ARTICLE_THUMB:
                case VIEW_TYPE_ARTICLE_TWO_LINE:
                case VIEW_TYPE_ARTICLE_TWO_LINE_THUMB:
                    return getArticleView(position, convertView, parent);
                case VIEW_TYPE_EMPTY:
                    return getEmptyView(convertView, parent);
                case VIEW_TYPE_PENDING:
                    View view = convertView;
                    if (view == null) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_pending_message, parent, false);
                    }

                    return view;
                case VIEW_TYPE_DELETED:
                    return getDeletedArticleView(position, convertView, parent);
            }

            // Reached only for an Integer item holding a value outside 0–7.
            throw new IllegalStateException("지원하지 않는 view type 입니다.");
        }

        private View getEmptyView(View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_articles_empty, parent, false);
            }

            TextView errorTextView = (TextView) view.findViewById(R.id.tv_no_article_error);

            // getType is one of the three codes, so one branch sets the message.
            switch (getType()) {
                case TYPE_WRITE:
                    errorTextView.setText(getString(R.string.error_no_article_wirte));
                    break;
                case TYPE_COMMENT:
                    errorTextView.setText(getString(R.string.error_no_article_comment));
                    break;
                case TYPE_LIKE:
                    errorTextView.setText(getString(R.string.error_no_article_like));
                    break;
            }

            // Top padding is 40dp when the SDK is active and 65dp otherwise, scaled by the state's
            // ratio.
            view.setPadding(0, (int) (LayoutUtils.dpToPx(GlinkSdk.isActive() ? 40 : 65) * GlinkSdk.getState().ratio), 0, 0);

            return view;
        }

        private View getArticleView(int position, View convertView, ViewGroup parent) {
            Article article = (Article) getItem(position);
            // Stubs are chosen only when the view is first inflated; this works because recycled
            // views come back with the same view type.
            int viewType = getItemViewType(position);

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_articles_article, parent, false);

                // The thumbnail sits on the right when inactive and on the left otherwise.
                if (GlinkSdk.isInactive()) {
                    view.findViewById(R.id.right_thumbnail_view_stub).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.left_thumbnail_view_stub).setVisibility(View.VISIBLE);
                }
                switch (viewType) {
                    case VIEW_TYPE_ARTICLE_THUMB:
                    case VIEW_TYPE_ARTICLE:
                        view.findViewById(R.id.infos_view_stub).setVisibility(View.VISIBLE);
                        break;
                    case VIEW_TYPE_ARTICLE_TWO_LINE_THUMB:
                    case VIEW_TYPE_ARTICLE_TWO_LINE:
                        view.findViewById(R.id.two_line_infos_view_stub).setVisibility(View.VISIBLE);
                        break;
                }

                int px = LayoutUtils.dpToPxAdaptive(24.0F, 18.0F);
                // Side padding is set once per new view; bottom padding is recomputed on every
                // bind below.
                view.setPadding(px, 0, px, 0);
            }

            // The holder is cached in the view tag so recycled rows skip the lookups.
            ArticleViewHolder viewHolder = (ArticleViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new ArticleViewHolder(view);
                view.setTag(viewHolder);
            }

            viewHolder.bind(getContext(), article, ArticleViewHolder.Type.PROFILE);

            // padding
            updateBottomPadding(position, view);

            return view;
        }

        /**
         * On first inflation, the header views are captured in a local HeaderBinderImpl and stored
         * in a keyed tag; every call, including for recycled views, runs its update so the counts
         * reflect the current fields.
         */
        private View getHeaderView(View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_profile_articles_header, parent, false);

                final View articleCountBtn = view.findViewById(R.id.article_count_btn);
                final TextView articleCountView = (TextView) view.findViewById(R.id.article_count);
                final TextView articleCountTxtView = (TextView) view.findViewById(R.id.article_count_txt);

                final View writtenCommentCountBtn = view.findViewById(R.id.written_comment_count_btn);
                final TextView writtenCommentCountView = (TextView) view.findViewById(R.id.written_comment_count);
                final TextView writtenCommentCountTxtView = (TextView) view.findViewById(R.id.written_comment_count_txt);

                final View likeArticleCountBtn = view.findViewById(R.id.like_article_count_btn);
                final TextView likeArticleCountView = (TextView) view.findViewById(R.id.like_article_count);
                final TextView likeArticleCountTxtView = (TextView) view.findViewById(R.id.like_article_count_txt);

                final View totalArticleLayout = view.findViewById(R.id.total_article_layout);

                GlinkSdk.getTheme().applyOutlineBackground(articleCountBtn);
                GlinkSdk.getTheme().applyOutlineBackground(writtenCommentCountBtn);
                GlinkSdk.getTheme().applyOutlineBackground(likeArticleCountBtn);

                // Writes the three counts and marks the selected listing's number, label and
                // button as selected.
                class HeaderBinderImpl implements HeaderBinder {
                    @Override
                    public void update() {
                        articleCountView.setText(String.format("%,d", writeCount));

                        // A negative comment count in non-Korean mode hides the number; the button
                        // is hidden below and clicks only show a toast.
                        if (GlinkSdk.isNotKorean() && commentCount < 0) {
                            writtenCommentCountView.setVisibility(View.GONE);
                        } else {
                            writtenCommentCountView.setText(String.format("%,d", commentCount));
                        }

                        if (GlinkSdk.isNotKorean()) {
                            likeArticleCountView.setText(String.format("%,d", likeCount));
                        }

                        // type here is the adapter's field.
                        switch (type) {
                            case TYPE_WRITE:
                                articleCountView.setSelected(true);
                                writtenCommentCountView.setSelected(false);
                                likeArticleCountView.setSelected(false);

                                articleCountTxtView.setSelected(true);
                                writtenCommentCountTxtView.setSelected(false);
                                likeArticleCountTxtView.setSelected(false);

                                articleCountBtn.setSelected(true);
                                writtenCommentCountBtn.setSelected(false);
                                likeArticleCountBtn.setSelected(false);

                                updateCountView(writeCount, type);
                                break;
                            case TYPE_COMMENT:
                                articleCountView.setSelected(false);
                                writtenCommentCountView.setSelected(true);
                                likeArticleCountView.setSelected(false);

                                articleCountTxtView.setSelected(false);
                                writtenCommentCountTxtView.setSelected(true);
                                likeArticleCountTxtView.setSelected(false);

                                articleCountBtn.setSelected(false);
                                writtenCommentCountBtn.setSelected(true);
                                likeArticleCountBtn.setSelected(false);

                                updateCountView(commentCount, type);
                                break;
                            case TYPE_LIKE:
                                articleCountView.setSelected(false);
                                writtenCommentCountView.setSelected(false);
                                likeArticleCountView.setSelected(true);

                                articleCountTxtView.setSelected(false);
                                writtenCommentCountTxtView.setSelected(false);
                                likeArticleCountTxtView.setSelected(true);

                                articleCountBtn.setSelected(false);
                                writtenCommentCountBtn.setSelected(false);
                                likeArticleCountBtn.setSelected(true);

                                updateCountView(likeCount, type);
                                break;
                        }
                    }

                    /**
                     * Only when inactive does the total line show the selected listing's count;
                     * the Korean like listing hides it.
                     */
                    private void updateCountView(int count, String type) {
                        if (GlinkSdk.isInactive()) {
                            if (GlinkSdk.isKorean() && TYPE_LIKE.equals(type)) {
                                articleCountView.setText("");
                                totalArticleLayout.setVisibility(View.GONE);
                            } else {
                                articleCountView.setText(String.format("%,d", count));
                                totalArticleLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                final HeaderBinderImpl headerBinderImpl = new HeaderBinderImpl();
                headerBinderImpl.update();
                // The layout id serves as the tag key, keeping this binder apart from the plain
                // tag.
                view.setTag(R.layout.item_profile_articles_header, headerBinderImpl);

                articleCountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Switching listing: the header is redrawn, then reload clears articles,
                        // resets paging and fetches the first page with progress.
                        type = TYPE_WRITE;
                        headerBinderImpl.update();
                        reload(true, true, true);
                    }
                });

                writtenCommentCountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (GlinkSdk.isNotKorean() && commentCount < 0) {
                            Toast.makeText(getActivity(), getString(R.string.under_construction), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        type = TYPE_COMMENT;
                        headerBinderImpl.update();
                        reload(true, true, true);
                    }
                });

                likeArticleCountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        type = TYPE_LIKE;
                        headerBinderImpl.update();
                        reload(true, true, true);
                    }
                });

                // The like listing is offered only when isWriter is set.
                if (!isWriter) {
                    likeArticleCountBtn.setVisibility(View.GONE);
                } else {
                    likeArticleCountBtn.setVisibility(View.VISIBLE);
                }

                if (GlinkSdk.isNotKorean() && commentCount < 0) {
                    writtenCommentCountBtn.setVisibility(View.GONE);
                } else {
                    writtenCommentCountBtn.setVisibility(View.VISIBLE);
                }
            }

            // Recycled header views skip the inflation block and are refreshed here.
            final HeaderBinder headerBinder = (HeaderBinder) view.getTag(R.layout.item_profile_articles_header);
            if (headerBinder != null) {
                headerBinder.update();
            }

            return view;
        }

        private View getDeletedArticleView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // Side padding is set once; bottom padding is recomputed per bind.
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_articles_deleted_article, parent, false);
                int px = LayoutUtils.dpToPxAdaptive(24.0F, 18.0F);
                view.setPadding(px, 0, px, 0);
            }

            // padding
            updateBottomPadding(position, view);

            return view;
        }

        public String getType() {
            return type;
        }


        /**
         * clear removes Article rows only; load fetches page 1; showProgress shows the overlay.
         * Paging state is always reset, so a reload without load leaves scroll loading disabled
         * until the next load.
         */
        public void reload(boolean clear, boolean load, boolean showProgress) {
            if (clear) {
                removeArticles();
            }

            loadedCount = 0;
            page = 1;

            if (request != null) {
                // Cancelling keeps a response for the previous listing from being appended;
                // nulling it lets loadNextPage continue.
                request.cancel();
                request = null;
            }

            if (showProgress) {
                TabNavigator.showProgress();
            }

            if (load) {
                loadNextPage();
            }
        }

        public void addHeader() {
            // The int autoboxes to an Integer marker whose value is the header view type.
            add(VIEW_TYPE_HEADER);
        }

        public void addEmpty() {
            add(VIEW_TYPE_EMPTY);
        }

        private void updateBottomPadding(int position, View view) {
            // padding
            int paddingBottom = 0;
            // Only the last row gets 8dp bottom padding; others are reset to 0 because recycled
            // views may carry the old value.
            if (position == getCount() - 1) {
                paddingBottom = LayoutUtils.dpToPx(8.0F);
            }
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingLeft(), paddingBottom);
        }

        public void removeArticles() {
            // Iterating from the end keeps removals from shifting indices not yet visited.
            for (int i = getCount() - 1; i >= 0; i--) {
                if (getItem(i) instanceof Article) {
                    remove(getItem(i));
                }
            }
        }

        public void removeEmpty() {
            for (int i = getCount() - 1; i >= 0; i--) {
                // The reference comparison holds because autoboxing and Integer.valueOf return the
                // same cached object for small values; remove boxes the constant and removes the
                // first equal marker.
                if (getItem(i) instanceof Integer && getItem(i) == Integer.valueOf(VIEW_TYPE_EMPTY)) {
                    remove(VIEW_TYPE_EMPTY);
                }
            }
        }

        /**
         * Looks for the header position; it returns when there is no header row or when the header
         * is off screen, where getHeaderView rebinds it when it scrolls back.
         */
        public void updateHeaderCounts() {
            int i = 0;
            for (; i < getCount(); i++) {
                if (getItemViewType(i) == VIEW_TYPE_HEADER) {
                    break;
                }
            }

            if (i == getCount()) {
                return;
            }

            // Child index matches adapter position only when the list starts at position 0, which
            // the check below enforces.
            View view = getListView().getChildAt(i);
            if (view == null) {
                return;
            }

            if (getListView().getFirstVisiblePosition() > i) {
                return;
            }
            final TextView articleCountView = (TextView) view.findViewById(R.id.article_count);
            final TextView writtenCommentCountView = (TextView) view.findViewById(R.id.written_comment_count);
            final TextView likeArticleCountView = (TextView) view.findViewById(R.id.like_article_count);
            final View totalArticleLayout = view.findViewById(R.id.total_article_layout);

            articleCountView.setText(String.format("%,d", writeCount));

            if (GlinkSdk.isNotKorean() && commentCount < 0) {
                writtenCommentCountView.setVisibility(View.GONE);
            } else {
                writtenCommentCountView.setText(String.format("%,d", commentCount));
            }

            if (GlinkSdk.isNotKorean()) {
                likeArticleCountView.setText(String.format("%,d", likeCount));
            }

            if (GlinkSdk.isInactive()) {
                if (GlinkSdk.isKorean() && TYPE_LIKE.equals(getType())) {
                    articleCountView.setText("");
                    totalArticleLayout.setVisibility(View.GONE);
                } else {
                    // Picks the selected listing's count, using likeCount for the like listing.
                    int total = TYPE_WRITE.equals(getType()) ? writeCount
                            : TYPE_COMMENT.equals(getType()) ? commentCount : likeCount;
                    articleCountView.setText(String.format("%,d", total));
                    totalArticleLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Lets the header view's tag carry its update routine.
     */
    interface HeaderBinder {
        void update();
    }

    @Subscribe
    public void onArticleChanged(ArticleActions.DeletedArticle e) {
        // Refreshes only while the profile tab is selected.
        if (TabNavigator.getSelectedTabType() == Tab.Type.PROFILE) {
            refresh();
        }
    }

    @Subscribe
    public void onArticleSaved(WriteFragment.SavedArticle e) {
        // Same rule as for deletions: a saved article refreshes only the visible profile tab.
        if (TabNavigator.getSelectedTabType() == Tab.Type.PROFILE) {
            refresh();
        }
    }
}

/*
 * Feeds a `ListView` that shows one article followed by its comments as a single flat row list.
 * `setArticle` rebuilds the list as a header, one row per text, image or video content, and a
 * footer. Comment pages then arrive through `appendComments`, and single comments through
 * `appendComment` and `onCommentPosted`. `getCount` always reports one row more than the list
 * holds; that last row is synthesized as either an empty-comments notice or a spacer. The
 * `reversed` flag, fixed at construction, changes where the first page goes, whether replies are
 * shown, how the "more" count and click work, and how comment rows are styled.
 */
package com.naver.glink.android.sdk.ui.article;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses.ArticleResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentPostResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse;
import com.naver.glink.android.sdk.ui.article.holder.ArticleHeaderHolder;
import com.naver.glink.android.sdk.ui.article.holder.ArticleImageHolder;
import com.naver.glink.android.sdk.ui.article.holder.ArticleMenuHolder;
import com.naver.glink.android.sdk.ui.article.holder.ArticleVideoHolder;
import com.naver.glink.android.sdk.ui.article.holder.CommentItemHolder;
import com.naver.glink.android.sdk.ui.write.model.Content;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.android.sdk.ui.write.model.VideoAttachment;
import com.naver.glink.android.sdk.util.LayoutUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 게시물 보기에서 사용할 어뎁터.
 */
class ArticleAdapter extends BaseAdapter {
    private static final String TAG = ArticleAdapter.class.getSimpleName();

    /**
     * Row type ids run from 0 to 9. `getViewTypeCount` returns 10, so every id must stay below
     * that for view recycling to work.
     */
    private final static int VIEW_TYPE_HEADER = 0;
    private final static int VIEW_TYPE_TEXT = 1;
    private final static int VIEW_TYPE_IMAGE = 2;
    private final static int VIEW_TYPE_VIDEO = 3;
    private final static int VIEW_TYPE_FOOTER = 4;
    private final static int VIEW_TYPE_COMMENTS_HEADER = 5;
    private final static int VIEW_TYPE_COMMENT = 6;
    private final static int VIEW_TYPE_REPLY = 7;
    private final static int VIEW_TYPE_EMPTY_COMMENTS = 8;
    private final static int VIEW_TYPE_EMPTY_SPACE = 9;

    private final Activity activity;
    /**
     * The fragment is held weakly, so `getFragment` can return null once it is gone. Holders and
     * click handlers receive that possibly null value.
     */
    private final WeakReference<ArticleFragment> fragmentRef;
    /**
     * `reversed` and `notReversed` are always opposite and never change after construction.
     */
    private final boolean reversed;
    private final boolean notReversed;

    /**
     * Stays -1 until `updateHighlight` supplies a value. Only the footer row reads it.
     */
    private int likeCount = -1;
    private boolean liked;
    private ArticleResponse article;
    private List<ListItem> items;
    /**
     * Null means no comment page has arrived since the last reset. In non-reversed mode,
     * `appendComments` uses this to detect the first page.
     */
    private CommentsResponse.Count commentCount;
    /**
     * The most recently appended comments page. It drives the "more" link, its click target and
     * `isAllCommentsShown`.
     */
    private CommentsResponse.Result commentsResult;
    /**
     * Running total of comments added since the last reset. Pages of 20 and 15 comments give 35,
     * which `getMoreCount` subtracts from the exposed count.
     */
    private int loadedCommentCount;

    /**
     * @param activity      게시물 보기 액티비티
     * @param fragment      게시물 보기 Fragment
     * @param reverseOldest 댓글을 역순으로 표시할지 여부
     */
    ArticleAdapter(Activity activity, ArticleFragment fragment, boolean reverseOldest) {
        this.activity = activity;
        this.fragmentRef = new WeakReference<>(fragment);
        this.reversed = reverseOldest;
        this.notReversed = !reverseOldest;
    }

    /** 게시물 데이터를 설정한다.
     *
     * @param item 게시물
     */
    void setArticle(ArticleResponse item) {
        // Replaces the whole list, so previously appended comments are dropped. Resetting
        // `commentCount` makes the next `appendComments` behave as a first page.
        this.article = item;
        commentCount = null;
        loadedCommentCount = 0;

        // reset list
        items = new ArrayList<>();

        // header
        items.add(new ListItem(VIEW_TYPE_HEADER, null));
        // body
        for (Content content : this.article.getItems()) {
            if (content instanceof Text) {
                items.add(new ListItem(VIEW_TYPE_TEXT, content));
            } else if (content instanceof ImageAttachment) {
                items.add(new ListItem(VIEW_TYPE_IMAGE, content));
            } else if (content instanceof VideoAttachment) {
                items.add(new ListItem(VIEW_TYPE_VIDEO, content));
            } else {
                // Content of any other type is logged and gets no row.
                Log.d(TAG, "지원하지 않는 content 입니다.\n" + content);
            }
        }
        // footer
        items.add(new ListItem(VIEW_TYPE_FOOTER, null));

        // update
        notifyDataSetChanged();
    }

    /**
     * 처음 표시할 댓글을 설정한다. 댓글 리스트를 구하기 전에 표시해야 할 댓글이 있으면 호출한다.
     * @param item 처음 표시할 댓글
     */
    void setInitialComment(CommentsResponse.CommonComment item) {
        commentCount = null;
        loadedCommentCount = 0;

        // The list is built only when none exists yet. If called after `setArticle`, the comment
        // is not added, but the counters are still reset.
        if (items == null) {
            items = new ArrayList<>();
            if (item != null) {
                items.add(new ListItem(item));
            }
        }
    }

    void updateHighlight(ArticleFragment.HighlightEvent evt) {
        // These values reach the footer row on the redraw that `notifyDataSetChanged` triggers.
        this.likeCount = evt.likeCount;
        this.liked = evt.liked;

        notifyDataSetChanged();
    }

    /**
     * 댓글을 이어붙인다.
     * @param result 추가할 댓글 결과
     */
    void appendComments(CommentsResponse.Result result) {
        // A null page changes nothing, including the counters.
        if (result == null) {
            return;
        }

        commentsResult = result;

        // 댓글 리스트의 처음 붙일때
        if (notReversed && commentCount == null) {
            // In non-reversed mode the first page discards every row, including the article rows.
            // The list restarts with the parent comment, if the result has one.
            items = new ArrayList<>();
            if (result.parent != null) {
                // header
                items.add(new ListItem(result.parent));
            }
        }

        commentCount = result.count;
        // Both the reported count and the running total must be updated before the header and
        // more-link checks below read them.
        loadedCommentCount += result.commentList.size();

        // 댓글 목록이 없을때 header부터 추가한다.
        int headerIndex = indexOfViewType(VIEW_TYPE_COMMENTS_HEADER);
        // On the first page, the header and comments are appended at the end. Later pages are
        // inserted right after the header, so each new page appears above the comments loaded
        // earlier.
        if (headerIndex == -1) {
            // commentsHeader
            items.add(new ListItem(VIEW_TYPE_COMMENTS_HEADER, null));
            items.addAll(buildCommentItems(result));
        } else {
            // comments
            items.addAll(headerIndex + 1, buildCommentItems(result));
        }

        // 모든 댓글 표시되었으면 더보기 라인 삭제
        if (notReversed && isAllCommentsShown()) {
            // In non-reversed mode the header row exists only to hold the "more" link, so it is
            // removed once `prevPage` reaches 0. Reversed mode keeps it, because it shows a label
            // and divider.
            headerIndex = indexOfViewType(VIEW_TYPE_COMMENTS_HEADER);
            if (headerIndex != -1) {
                items.remove(headerIndex);
            }
        }

        notifyDataSetChanged();
    }

    private List<ListItem> buildCommentItems(CommentsResponse.Result result) {
        List<ListItem> comments = new ArrayList<>();
        // Reversed mode uses the page's reversed comment order. Otherwise the server order is
        // kept.
        for (CommentsResponse.CommonComment comment : reversed ? result.getReversedComments() : result.commentList) {
            comments.add(new ListItem(comment));
        }
        return comments;
    }

    /**
     * 댓글을 추가한다.
     * @param item 원글, 답글 여부에 따라 자동으로 추가된다.
     */
    void appendComment(CommentsResponse.CommonComment item) {
        // Reversed mode ignores replies entirely. Other comments are added at the end of the list,
        // after every existing row.
        if (reversed && item.isReply()) {
            return;
        }

        items.add(new ListItem(item));
        // The appended comment is one more loaded comment, so getMoreCount does not count it as
        // still to load.
        loadedCommentCount++;
        notifyDataSetChanged();
    }

    /**
     * 댓글 작성 완료 처리
     * @param response 응답
     */
    void onCommentPosted(CommentPostResponse response) {
        // The new count comes from the post response. The parent and the posted comment are then
        // refreshed in place, and each is skipped if it is null or not currently listed.
        commentCount = response.result.count;
        // 부모 리프래시
        updateComment(response.result.parent);
        // 포스트된 원글의 outdated reference 리프래시
        updateComment(response.result.comment);

        notifyDataSetChanged();
    }

    /**
     * Finds the row by comment number; a comment not in the list causes no change.
     */
    private void updateComment(CommentsResponse.CommonComment commentToUpdate) {
        if (commentToUpdate == null) {
            return;
        }
        int index = indexOfCommentNo(commentToUpdate.commentNo);

        if (index == -1) {
            return;
        }

        // 삭제 완료된 댓글은 삭제한다.
        // - 삭제로 인한 갱신이고, 답글이 하나도 없을 경우.
        if (commentToUpdate.deleted && commentToUpdate.replyCount == 0) {
            items.remove(index);

            if (notReversed && !commentToUpdate.isReply()) {
                items.add(index, new ListItem(commentToUpdate));
            }
        } else {
            // Any other update swaps in the new comment object at the same index, which keeps its
            // position in the list.
            items.remove(index);
            items.add(index, new ListItem(commentToUpdate));
        }
    }

    @Override
    public int getViewTypeCount() {
        return 10;
    }

    private boolean hasNoExposedComments() {
        // True only after a page has set the counts and the server reported 0 exposed comments.
        // Before any page arrives this is false, so the spacer is shown instead.
        return commentCount != null && commentCount.exposeCount == 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).viewType;
    }

    private ListItem getItemAt(int position) {
        // The position one past the list is the synthetic last row. It is rebuilt on every call
        // and is never stored in `items`.
        if (items.size() == position) {
            int viewType;
            if (hasNoExposedComments()) {
                viewType = VIEW_TYPE_EMPTY_COMMENTS;
            } else {
                viewType = VIEW_TYPE_EMPTY_SPACE;
            }

            return new ListItem(viewType, null);
        }

        return items.get(position);
    }

    @Override
    public int getCount() {
        // The extra row is the trailing notice or spacer. A list that was never built reports 0
        // rows.
        return items == null ? 0 : items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position).data;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        // `ListView` hands back a recycled view only for the same view type, so each case can
        // reuse `convertView` as its own layout.
        View view = convertView;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_article_header, parent, false);
                }
                // The holder is cached in the view tag, so it is created once per inflated view
                // and rebound on reuse.
                ArticleMenuHolder articleMenuHolder = (ArticleMenuHolder) view.getTag();
                if (articleMenuHolder == null) {
                    articleMenuHolder = new ArticleMenuHolder(view);
                    view.setTag(articleMenuHolder);
                }

                articleMenuHolder.bindItem(getFragment(), article);
                break;

            case VIEW_TYPE_TEXT:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_article_text, parent, false);
                }

                Text item = (Text) getItem(position);
                TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setText(item.getText());
                break;

            case VIEW_TYPE_IMAGE:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_article_image, parent, false);
                }
                ArticleImageHolder articleImageHolder = (ArticleImageHolder) view.getTag();
                if (articleImageHolder == null) {
                    articleImageHolder = new ArticleImageHolder(view);
                    view.setTag(articleImageHolder);
                }
                articleImageHolder.bind(getFragment(), (ImageAttachment) getItem(position), article);
                break;

            case VIEW_TYPE_VIDEO:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_article_video, parent, false);
                }
                VideoAttachment video = (VideoAttachment) getItem(position);
                ArticleVideoHolder videoHolder = (ArticleVideoHolder) view.getTag();
                if (videoHolder == null) {
                    videoHolder = new ArticleVideoHolder(view);
                    view.setTag(videoHolder);
                }
                videoHolder.bind(getFragment(), video);
                break;

            case VIEW_TYPE_FOOTER:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_article_contents_footer, parent, false);
                }
                ArticleHeaderHolder articleHeaderHolder = (ArticleHeaderHolder) view.getTag();
                if (articleHeaderHolder == null) {
                    articleHeaderHolder = new ArticleHeaderHolder(view);
                    view.setTag(articleHeaderHolder);
                }
                articleHeaderHolder.bindItem(getFragment(), article, commentCount, liked, likeCount);

                break;

            case VIEW_TYPE_COMMENTS_HEADER:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_article_comments_header, parent, false);
                }
                final TextView commentsText = (TextView) view.findViewById(R.id.comments_text);
                // The comments label shows only in reversed mode.
                if (reversed) {
                    commentsText.setVisibility(View.VISIBLE);
                } else {
                    commentsText.setVisibility(View.GONE);
                }

                final TextView commentsMore = (TextView) view.findViewById(R.id.comments_more);
                // The link hides once every comment is shown; its text carries the count from
                // `getMoreCount`.
                commentsMore.setVisibility(isAllCommentsShown() ? View.GONE : View.VISIBLE);

                commentsMore.setText(GlinkSdk.getFormattedString(R.string.comments_more_view, getMoreCount()));
                commentsMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getFragment() == null) {
                            return;
                        }
                        if (reversed) {
                            // Reversed mode asks for comments after the last loaded comment
                            // number. Non-reversed mode asks for the previous page number. The
                            // other argument is passed as -1.
                            getFragment().loadComments(commentsResult.getLastCommentNo(), -1);
                        } else {
                            getFragment().loadComments(-1, commentsResult.pageModel.prevPage);
                        }
                    }
                });

                // The divider appears only in reversed mode, after the last comments have loaded.
                view.findViewById(R.id.comments_header_divider).setVisibility(reversed && isAllCommentsShown() ? View.VISIBLE : View.GONE);
                break;

            case VIEW_TYPE_COMMENT:
            case VIEW_TYPE_REPLY:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_article_comment, parent, false);
                    // Styling is applied only at inflation. Comment and reply rows are separate
                    // view types, so a recycled view always already has the matching look. Only
                    // top-level comments in non-reversed mode get `white1`.
                    view.findViewById(R.id.etc_items).setVisibility(View.VISIBLE);

                    int backgroundColor;
                    if (notReversed && viewType == VIEW_TYPE_COMMENT) {
                        backgroundColor = R.color.white1;
                    } else {
                        backgroundColor = R.color.white2;
                    }
                    view.setBackgroundColor(ContextCompat.getColor(activity, backgroundColor));

                    if (viewType == VIEW_TYPE_REPLY) {
                        LayoutUtils.setSize(
                                view.findViewById(R.id.writer_profile_image),
                                LayoutUtils.dpToPx(30.0F), LayoutUtils.dpToPx(30.0F));
                        LayoutUtils.setSize(
                                view.findViewById(R.id.writer_profile_image_stroke),
                                LayoutUtils.dpToPx(30.0F), LayoutUtils.dpToPx(30.0F));

                        LayoutUtils.setMargins(view.findViewById(R.id.comment_divider),
                                LayoutUtils.dpToPx(48.0F),
                                LayoutUtils.dpToPx(12.0F), -1, -1);
                    }
                }

                CommentItemHolder itemViewCache = (CommentItemHolder) view.getTag();
                if (itemViewCache == null) {
                    itemViewCache = new CommentItemHolder(view);
                    view.setTag(itemViewCache);
                }

                // The last position is the synthetic row, so the one before it is the last real
                // row. With 8 listed rows, `getCount` is 9 and position 7 is marked last.
                boolean isLast = position == getCount() - 2;
                itemViewCache.bindItem(getFragment(), (CommentsResponse.CommonComment) getItem(position), reversed, isLast);
                break;
            case VIEW_TYPE_EMPTY_COMMENTS:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_article_empty_comments, parent, false);
                }
                break;
            case VIEW_TYPE_EMPTY_SPACE:
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_empty_space, parent, false);
                }
                break;
            default:
                throw new IllegalStateException("지원하지 않는 view type 입니다.");
        }

        return view;
    }

    /**
     * 미디어 컴포넌트를 릴리즈한다.
     * - 주어진 전체 리스트 범위 중에서 지정된 visible range에 해당하는 뷰들의 컴포넌트만 릴리즈한다.
     *
     * @param parentView        전체 리스트
     * @param visibleRangeStart 먼저 노출되고 있었던 뷰의 시작 인덱스
     * @param visibleRangeEnd   나중에 노출되는 뷰의 끝 인덱스
     */
    void releaseMediaViews(ViewGroup parentView, int visibleRangeStart, int visibleRangeEnd) {
        // Adapter position `visibleRangeStart` is mapped to child 0, and each later position to
        // the next child. For a range of 5 to 8, children 0 to 3 are checked.
        if (parentView == null) {
            return;
        }

        int startOffset = 0;
        for (int i = visibleRangeStart; i <= visibleRangeEnd; i++, startOffset++) {
            // Image holders are reset and video holders paused; other rows are skipped. A missing
            // child ends the scan, while a child without a holder is only skipped.
            if (getItem(i) instanceof ImageAttachment) {
                View view = parentView.getChildAt(startOffset);
                if (view == null) {
                    return;
                }
                ArticleImageHolder viewHolder = (ArticleImageHolder) view.getTag();
                if (viewHolder == null) {
                    continue;
                }
                viewHolder.reset();
            } else if (getItem(i) instanceof VideoAttachment) {
                View view = parentView.getChildAt(startOffset);
                if (view == null) {
                    return;
                }
                ArticleVideoHolder viewHolder = (ArticleVideoHolder) view.getTag();
                if (viewHolder == null) {
                    continue;
                }
                viewHolder.pauseVideo();
            }
        }
    }

    /**
     * Returns null after the fragment has been garbage-collected.
     */
    private ArticleFragment getFragment() {
        return fragmentRef.get();
    }

    /**
     * Returns the first row of that type, or -1.
     */
    private int indexOfViewType(int viewType) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).viewType == viewType) {
                return i;
            }
        }

        return -1;
    }

    private int indexOfCommentNo(int commentNo) {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            // Only comment and reply rows carry a comment object, so other rows are skipped before
            // the cast. The first matching comment number wins.
            if (item.viewType != VIEW_TYPE_COMMENT && item.viewType != VIEW_TYPE_REPLY) {
                continue;
            }
            if (commentNo == ((CommentsResponse.CommonComment) item.data).commentNo) {
                return i;
            }
        }

        return -1;
    }

    private boolean isAllCommentsShown() {
        // With no page loaded yet, comments are treated as not all shown.
        if (commentsResult == null) {
            return false;
        }
        if (reversed) {
            // Reversed mode decides from counts. Non-reversed mode decides from paging, where a
            // missing page model or a previous page of 0 means nothing older remains.
            return getMoreCount() <= 0;
        } else {
            return commentsResult.pageModel == null || commentsResult.pageModel.prevPage == 0;
        }
    }

    /**
     * Reversed mode needs `commentCount`, which is set once a page has been appended. The value is
     * exposed minus loaded, capped at `PAGE_SIZE`: 25 exposed and 20 loaded gives 5 when
     * `PAGE_SIZE` is at least 5. The result can be zero or negative, which counts as all shown.
     */
    private int getMoreCount() {
        if (reversed) {
            int moreCount = commentCount.exposeCount - loadedCommentCount;
            if (moreCount > CommentRequests.PAGE_SIZE) {
                moreCount = CommentRequests.PAGE_SIZE;
            }
            return moreCount;
        } else {
            return CommentRequests.PAGE_SIZE;
        }
    }

    /**
     * 내용을 리스트에 추가하기 위한 클래스.
     */
    class ListItem {
        /**
         * Header, footer and comments-header rows carry null data. A comment row picks the reply
         * or comment type from the comment itself.
         */
        final int viewType;
        final Object data;

        ListItem(int viewType, Object data) {
            this.viewType = viewType;
            this.data = data;
        }

        ListItem(CommentsResponse.CommonComment data) {
            this.viewType = data.isReply() ? VIEW_TYPE_REPLY : VIEW_TYPE_COMMENT;
            this.data = data;
        }
    }
}

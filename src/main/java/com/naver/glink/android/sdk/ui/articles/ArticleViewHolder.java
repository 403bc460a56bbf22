/*
 * Holds the child views of one article row, looked up once from the inflated row, and fills them
 * from an Article in bind. With a search query, the title has its <b> tags removed and matching
 * terms colored with the theme's primary color through ArticleAdapter.highlightMatches. Without a
 * query, the subject is shown as is.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.util.CountFormatter;

public class ArticleViewHolder {

    private TextView titleView;
    private TextView writerNicknameView;
    private TextView writeDateView;
    private TextView likeCountView;
    private TextView commentCountView;
    private View thumbnailLayout;
    private ImageView thumbnailImage;
    private ImageView movieIcon;
    private ImageView gifIcon;


    /**
     * Views inside ViewStubs are found only if the stubs were inflated first, as
     * ArticleAdapter.getView does before building the holder.
     */
    public ArticleViewHolder(View view) {
        titleView = (TextView) view.findViewById(R.id.title);
        writerNicknameView = (TextView) view.findViewById(R.id.writer_nickname);
        writeDateView = (TextView) view.findViewById(R.id.write_date);
        likeCountView = (TextView) view.findViewById(R.id.like_count);
        commentCountView = (TextView) view.findViewById(R.id.comment_count);
        thumbnailLayout = view.findViewById(R.id.thumbnail_layout);
        thumbnailImage = (ImageView) view.findViewById(R.id.thumbnail_image);
        movieIcon = (ImageView) view.findViewById(R.id.movie_icon);
        gifIcon = (ImageView) view.findViewById(R.id.gif_icon);
    }

    /**
     * Passes a null query, so the plain subject is shown.
     */
    public void bind(Context context, Article article, Type type) {
        bind(context, article, type, null);
    }

    public void bind(Context context, Article article, Type type, String searchQuery) {
        if (TextUtils.isEmpty(searchQuery)) {
            titleView.setText(article.subject);
        } else {
            // Tags are stripped before highlighting, so the span indexes match the displayed text.
            CharSequence highlightedTitle = ArticleAdapter.
                    highlightMatches(article.subject.replaceAll("<b>", "").replaceAll("</b>", ""),
                            searchQuery,
                            GlinkSdk.getTheme().primaryColor);

            titleView.setText(highlightedTitle);
        }

        writerNicknameView.setText(article.writerNickname);
        writeDateView.setText(article.getFormattedWriteDate());

        commentCountView.setText(CountFormatter.format(context, article.commentCount));
        likeCountView.setText(CountFormatter.format(context, article.likeCount));
        // The pressed like icon is shown when the viewer likes the article.
        final int likeImage = article.likeIt ? R.drawable.gl_ls_icon_listlike_pressed : R.drawable.gl_ls_icon_listlike;
        likeCountView.setCompoundDrawablesWithIntrinsicBounds(likeImage, 0, 0, 0);

        // The like count is hidden when GlinkSdk.isKorean() holds.
        if (GlinkSdk.isKorean()) {
            likeCountView.setVisibility(View.GONE);
        } else {
            likeCountView.setVisibility(View.VISIBLE);
        }

        // Rows are recycled, so both branches set visibility, which clears a previous article's
        // thumbnail.
        if (TextUtils.isEmpty(article.thumbnailImage)) {
            thumbnailLayout.setVisibility(View.GONE);
        } else {
            thumbnailLayout.setVisibility(View.VISIBLE);
            Glide.with(context).load(article.thumbnailImage).centerCrop().into(thumbnailImage);
        }

        // Set in both states for the same reason, since a recycled row may still show the previous
        // article's icons.
        movieIcon.setVisibility(article.movie ? View.VISIBLE : View.GONE);
        gifIcon.setVisibility(article.gif ? View.VISIBLE : View.GONE);
    }



    public enum Type {
        ARTICLES, PROFILE;
    }
}

/*
 * Holds the views of an article's header and fills them from an ArticleResponse in bindItem,
 * routing taps on the profile image, nickname and like count back to the ArticleFragment. The
 * writer's profile image is loaded through Glide and drawn as a circle. Like count and liked state
 * arrive as separate arguments, not from the response, and a count of -1 leaves the like display
 * unchanged.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses.ArticleResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse.Count;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.util.CountFormatter;
import com.naver.glink.android.sdk.util.DebouncedClickListener;

public class ArticleHeaderHolder {
    private final ImageView profileImage;
    private final ImageView staffImage;
    private final TextView nickname;
    private final TextView writerLevel;
    private final TextView writeDate;
    private final TextView readCount;
    private final TextView likeCount;
    private final TextView commentsCount;

    /**
     * Looks up all views once; itemView must contain every one of these ids.
     */
    public ArticleHeaderHolder(View itemView) {
        profileImage = (ImageView) itemView.findViewById(R.id.writer_profile_image);
        staffImage = (ImageView) itemView.findViewById(R.id.staff_image);
        nickname = (TextView) itemView.findViewById(R.id.writer_nickname);
        writerLevel = (TextView) itemView.findViewById(R.id.writer_level);
        writeDate = (TextView) itemView.findViewById(R.id.write_date);
        readCount = (TextView) itemView.findViewById(R.id.read_count);
        likeCount = (TextView) itemView.findViewById(R.id.like_count);
        commentsCount = (TextView) itemView.findViewById(R.id.comments_count);
    }

    /**
     * Nothing is bound when the fragment is null. A null count leaves the comment total as it was.
     */
    public void bindItem(final ArticleFragment fragment, final ArticleResponse response, final Count count, final boolean liked, final int likeCount) {
        if (fragment == null) {
            return;
        }
		
		// The placeholder shows until the bitmap arrives; the bitmap is then wrapped in a circular
		// drawable, unless the fragment has lost its activity by then, in which case the image
		// view is left as it is.
		Glide.with(fragment.getActivity()).load(response.writerProfileImageUrl).asBitmap().placeholder(R.drawable.gl_icon_profile).fitCenter().into(new BitmapImageViewTarget(profileImage) {			
			@Override
			protected void setResource(Bitmap resource) {				
				Activity activity = fragment.getActivity();		
				if(activity == null) {
					return;
				}							
				RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
				drawable.setCircular(true);
				setDrawable(drawable);
			}
		});
		
        // Tapping the image and tapping the nickname both open the same profile, using the writer
        // id and isWriter from the response.
        profileImage.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                fragment.showProfile(response.writerId, response.isWriter);
            }
        });
		
        ArticleFragment.setStaffImage(staffImage, response.writerMemberLevel);
		
        nickname.setText(response.writerNickname);
        nickname.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                fragment.showProfile(response.writerId, response.isWriter);
            }
        });
        writerLevel.setText(response.writerMemberTypeName);
        writeDate.setText(response.getFormattedWriteDateTime());
		
        this.readCount.setText(CountFormatter.format(fragment.getActivity(), response.readCount));

        // -1 means no like count is known, so the text and icon keep whatever they showed before.
        if (likeCount != -1) {
            this.likeCount.setText(CountFormatter.format(fragment.getActivity(), likeCount));
            // The pressed icon marks an article the viewer already liked.
            int drawableResId = liked ? R.drawable.gl_ls_icon_detail_like_pressed : R.drawable.gl_ls_icon_detail_like;
            this.likeCount.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
        }
        // The tap handler is set even when the count is -1.
        this.likeCount.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                fragment.toggleLike();
            }
        });

        if (count != null) {
            commentsCount.setText(CountFormatter.format(fragment.getActivity(), count.comment));
        }
    }
}

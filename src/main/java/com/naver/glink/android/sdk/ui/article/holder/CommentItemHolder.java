/*
 * Binds one comment or reply row: circular profile image, staff badge, nickname, date, contents
 * with mentions highlighted, and the edit, delete, reply and more-replies controls, whose taps go
 * to the ArticleFragment. A deleted comment hides its nickname, staff badge, reply, edit and
 * delete controls, shows placeholder text in a lighter gray, and ignores taps on profile and
 * nickname. Edit and delete appear only on the viewer's own comments that are not deleted.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse.CommonComment;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.util.DebouncedClickListener;

public class CommentItemHolder {
    private final ImageView profileImage;
    private final ImageView staffImage;
    private final TextView nickname;
    private final TextView writeDate;
    private final TextView contents;

    private final View editButton;
    private final View deleteButton;
    private final View replyButton;	
    private final TextView moreRepliesView;
    private final View commentDivider;

    public CommentItemHolder(View itemView) {
        profileImage = (ImageView) itemView.findViewById(R.id.writer_profile_image);
        staffImage = (ImageView) itemView.findViewById(R.id.staff_image);
        nickname = (TextView) itemView.findViewById(R.id.writer_nickname);
        writeDate = (TextView) itemView.findViewById(R.id.write_date);
        contents = (TextView) itemView.findViewById(R.id.contents);
        editButton = itemView.findViewById(R.id.edit);
        deleteButton = itemView.findViewById(R.id.delete);
        replyButton = itemView.findViewById(R.id.reply);
        moreRepliesView = (TextView) itemView.findViewById(R.id.more_replies);
        commentDivider = itemView.findViewById(R.id.comment_divider);
    }

    /**
     * Nothing is bound when the fragment is null. hasMoreReply and hideDivider decide whether the
     * more-replies link and the divider show.
     */
    public void bindItem(final ArticleFragment fragment, final CommonComment comment, boolean hasMoreReply, boolean hideDivider) {
        if (fragment == null) {
            return;
        }
		
		// The error drawable shows when loading fails; a loaded bitmap is drawn as a circle unless
		// the fragment has lost its activity by the time it arrives.
		Glide.with(fragment.getActivity()).load(comment.userProfileImage).asBitmap().error(R.drawable.gl_icon_profile).fitCenter().into(new BitmapImageViewTarget(profileImage) {			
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
		
        profileImage.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Taps on a deleted comment's profile open nothing.
                if (!comment.deleted) {
                    fragment.showProfile(comment.userIdNo, comment.mine);
                }
            }
        });
        if (comment.deleted) {
            staffImage.setVisibility(View.GONE);
        } else {
            ArticleFragment.setStaffImage(staffImage, comment.getCafeMemberLevel());
        }

        nickname.setVisibility(comment.deleted ? View.GONE : View.VISIBLE);
        // The name is set even when hidden, so the view always holds the current comment's name.
        nickname.setText(comment.userName);
        nickname.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!comment.deleted) {
                    fragment.showProfile(comment.userIdNo, comment.mine);
                }
            }
        });
        writeDate.setText(comment.getFormattedDate());

        // gray4 for deleted comments, gray7 otherwise.
        int contentsTextColor = ContextCompat.getColor(fragment.getActivity(), comment.deleted ? R.color.gray4 : R.color.gray7);
        contents.setTextColor(contentsTextColor);
        contents.setText(buildContents(fragment.getActivity(), comment));

        editButton.setVisibility((comment.mine && !comment.deleted) ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                fragment.editComment(comment);
            }
        });

        deleteButton.setVisibility((comment.mine && !comment.deleted) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                fragment.deleteComment(comment);
            }
        });

        replyButton.setVisibility(comment.deleted ? View.GONE : View.VISIBLE);
        replyButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // true from the reply button, false from the more-replies link below.
                fragment.showReplies(comment, true);
            }
        });

        // Shown only when both hold, e.g. hasMoreReply true with replyCount 0 keeps the link
        // hidden.
        moreRepliesView.setVisibility(hasMoreReply && comment.replyCount > 0 ? View.VISIBLE : View.GONE);
        moreRepliesView.setText(GlinkSdk.getFormattedString(R.string.replies_more_view, comment.replyCount));
        moreRepliesView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                fragment.showReplies(comment, false);
            }
        });

        // Must run after the link's visibility is set, since it reads it. The divider hides for a
        // top-level comment with no more-replies link, for hideDivider, or while the link is
        // visible; e.g. a row where isComment() is false, hasMoreReply is false and hideDivider is
        // false keeps its divider.
        commentDivider.setVisibility(((!hasMoreReply && comment.isComment()) || hideDivider || moreRepliesView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }

    private CharSequence buildContents(Context context, CommonComment comment) {
        if (comment.deleted) {
            return GlinkSdk.getString(R.string.deleted_comment);
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(comment.getContents());
        if (comment.mentions != null) {
            for (String mentionId : comment.mentions.keySet()) {
                String pattern = '@' + mentionId;
                String mentionedName = comment.mentions.get(mentionId);

                // Only the first occurrence of each id is replaced, so a repeat stays as the raw
                // "@id". The search runs on the already-edited text, so offsets from earlier
                // replacements never go stale.
                int start = TextUtils.indexOf(ssb, pattern);
                if (start != -1) {
                    ssb.replace(start, start + pattern.length(), mentionedName);

                    int contentsTextColor = ContextCompat.getColor(context, R.color.black2);
                    ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(contentsTextColor);

                    // The span length comes from the name, not the pattern, because the
                    // replacement changed the text's length.
                    ssb.setSpan(foregroundSpan, start, start + mentionedName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return ssb;
    }
}

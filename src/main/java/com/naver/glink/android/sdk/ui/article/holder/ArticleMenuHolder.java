/*
 * Holds the menu icon, menu name, subject and more-actions views of an article and fills them in
 * bindItem from an ArticleResponse.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses.ArticleResponse;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.util.DebouncedClickListener;

public class ArticleMenuHolder {
    private final View menuIcon;	
    private final TextView menuName;
    private final View moreActions;
    private final TextView subject;	

    public ArticleMenuHolder(View itemView) {
        menuIcon = itemView.findViewById(R.id.menu_icon);
        menuName = (TextView) itemView.findViewById(R.id.menu_name);
        moreActions = itemView.findViewById(R.id.more_actions);
        subject = (TextView) itemView.findViewById(R.id.subject);
    }

    public void bindItem(final ArticleFragment fragment, final ArticleResponse response) {
        if (fragment == null) {
            return;
        }

        // Both the icon background and the menu name text take the theme's primary color, so they
        // match the current SDK theme.
        menuIcon.setBackgroundColor(GlinkSdk.getTheme().primaryColor);
        menuName.setText(response.menuName);
        menuName.setTextColor(GlinkSdk.getTheme().primaryColor);
        subject.setText(response.subject);
        // Tapping more-actions asks the fragment to show its action menu; nothing is bound when
        // the fragment is null.
        moreActions.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                fragment.showMoreActions();
            }
        });
    }
}

package com.naver.glink.android.sdk.ui.base;

import com.naver.glink.android.sdk.ui.article.ArticleActions;

/**
 * Implemented by screens that follow tab switches (TabsFragment) and article deletions
 * (ArticleActions).
 */
public interface ArticleEventListener {

    /**
     * Tab switches arrive as a pair of calls, one for selecting and one for unselecting.
     */
    void onTabSelected();

    void onTabUnselected();

    void onEvent(ArticleActions.DeletedArticle deletedArticle);
}

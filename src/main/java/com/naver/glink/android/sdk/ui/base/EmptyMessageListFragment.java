package com.naver.glink.android.sdk.ui.base;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;

/**
 * List screen whose empty view (@android:id/empty) also carries an icon and a message: the empty
 * layout, added to the end of the empty view on first use.
 */
public class EmptyMessageListFragment extends BaseListFragment {

    private View emptyLayout;

    @Override
    public void onDestroyView() {
        // Dropped with the view, so a new view gets its own empty layout added to its own empty
        // view.
        emptyLayout = null;
        super.onDestroyView();
    }

    public View getEmptyLayout() {
        if (emptyLayout == null) {
            // Needs a created list view whose empty view is a ViewGroup.
            ViewGroup emptyView = (ViewGroup) getListView().getEmptyView();
            // The parent supplies layout params only. addView then places the layout last in the
            // empty view.
            emptyLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_empty_message, emptyView, false);
            emptyView.addView(emptyLayout);
        }
        return emptyLayout;
    }

    public void showEmptyView(@DrawableRes int iconRes, @StringRes int messageRes) {
        View layout = getEmptyLayout();
        ImageView icon = (ImageView) layout.findViewById(R.id.empty_icon);
        // An iconRes of 0 means no icon.
        if (iconRes == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
        ((TextView) layout.findViewById(R.id.empty_message)).setText(messageRes);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only a message in place of the list.
     */
    public void showMessage(@StringRes int messageRes) {
        showEmptyView(0, messageRes);
        // The empty view is forced visible here. The list may change it again when its adapter
        // data changes.
        getListView().getEmptyView().setVisibility(View.VISIBLE);
    }
}

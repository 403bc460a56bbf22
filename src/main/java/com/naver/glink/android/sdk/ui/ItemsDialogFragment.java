/*
 * Shows a titled list dialog whose title, items, checked index and plain flag live in its
 * arguments, so a recreated dialog rebuilds the same list. The plain factory reuses the
 * single-choice one and adds the flag, and onCreateDialog chooses between a plain and a
 * single-choice list from it. Each tap posts an ItemClickedEvent with the fragment's tag, index
 * and text on the shared bus, then dismisses the dialog.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.util.BusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of items. A tap posts an ItemClickedEvent on the bus, carrying this dialog's tag
 * so that subscribers can tell their own dialog's clicks apart, and closes the dialog.
 */
public class ItemsDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CHECKED_ITEM = "checked_item";
    private static final String ARG_PLAIN = "plain";

    /**
     * Plain list, without check marks.
     */
    public static ItemsDialogFragment newInstance(String title, List<String> items) {
        // The -1 goes unused, since plain lists draw no check marks.
        ItemsDialogFragment f = newInstance(title, items, -1);
        f.getArguments().putBoolean(ARG_PLAIN, true);
        return f;
    }

    /**
     * Single-choice list.
     *
     * @param checkedItem index shown as checked; -1 checks none
     */
    public static ItemsDialogFragment newInstance(String title, List<String> items, int checkedItem) {
        ItemsDialogFragment f = new ItemsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // The items are copied into an ArrayList because the bundle stores only that type; a null
        // list throws here.
        args.putStringArrayList(ARG_ITEMS, new ArrayList<>(items));
        args.putInt(ARG_CHECKED_ITEM, checkedItem);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> items = getArguments().getStringArrayList(ARG_ITEMS);
        // -1, as the plain factory sets, leaves no row checked.
        int checkedItem = getArguments().getInt(ARG_CHECKED_ITEM);
        String[] itemArray = items.toArray(new String[items.size()]);

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tag is the one given to show, for example ArticleFragment's more-actions
                // tag. Subscribers filter on it and may then match by item text, as
                // ArticleFragment does, or by index.
                BusProvider.getBus().post(new ItemClickedEvent(getTag(), which, items.get(which)));
                // Dismissing with state loss allowed avoids an exception on a tap that arrives
                // after the activity saved its state.
                dismissAllowingStateLoss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE));
        if (getArguments().getBoolean(ARG_PLAIN)) {
            builder.setItems(itemArray, onClick);
        } else {
            builder.setSingleChoiceItems(itemArray, checkedItem, onClick);
        }
        return builder.create();
    }

    /**
     * tag is null when the dialog was shown without a tag.
     */
    public static class ItemClickedEvent extends BaseModel {
        public final String tag;
        public final int which;
        public final String item;

        ItemClickedEvent(String tag, int which, String item) {
            this.tag = tag;
            this.which = which;
            this.item = item;
        }
    }
}

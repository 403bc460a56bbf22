/*
 * Shows alert and confirm dialogs by adding a MessageDialogFragment and handing it a
 * ConfirmDialogListener. The fragment builds an AlertDialog from texts kept in its arguments. It
 * routes each button press, a cancel and the final dismiss to the listener, which by default
 * splits presses into onConfirm and onCancel. The listener is a plain field, not an argument, so a
 * dialog the system recreates shows its texts but calls no listener.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.naver.glink.android.sdk.R;

/**
 * Message and confirm dialogs of the SDK, shown as dialog fragments on the given fragment
 * manager. The listener hears the button pressed; backing out of a dialog counts as its negative
 * answer.
 */
public class DialogHelper {

    /**
     * Every dialog is added under this same tag, so a lookup by tag cannot tell several open
     * dialogs apart.
     */
    private static final String DIALOG_TAG = "glink.dialog";

    /**
     * One-button dialog.
     */
    public static void showAlert(FragmentManager fragmentManager, String message) {
        // With no listener, the button only closes the dialog.
        showAlert(fragmentManager, message, null);
    }

    public static void showAlert(FragmentManager fragmentManager, String message, ConfirmDialogListener listener) {
        // One button only, with the default confirm text.
        show(fragmentManager, MessageDialogFragment.newInstance(message, null, null, false), listener);
    }

    /**
     * Two-button (confirm, cancel) dialog.
     */
    public static void showConfirm(FragmentManager fragmentManager, String message, ConfirmDialogListener listener) {
        // Null texts select the default confirm and cancel button labels.
        show(fragmentManager, MessageDialogFragment.newInstance(message, null, null, true), listener);
    }

    public static void showConfirm(FragmentManager fragmentManager, String message, String positiveText,
                                   String negativeText, ConfirmDialogListener listener) {
        show(fragmentManager, MessageDialogFragment.newInstance(message, positiveText, negativeText, true), listener);
    }

    private static void show(FragmentManager fragmentManager, MessageDialogFragment dialog,
                             ConfirmDialogListener listener) {
        // Without a fragment manager nothing is shown and the listener is never called.
        if (fragmentManager == null) {
            return;
        }
        // Set before the commit, so the listener is in place before the dialog is created.
        dialog.listener = listener;
        // Allowing state loss lets a dialog be shown after the activity saved its state without
        // throwing. Such a dialog may then be missing after a restore.
        fragmentManager.beginTransaction().add(dialog, DIALOG_TAG).commitAllowingStateLoss();
    }

    /**
     * Hears the answer to a dialog. onClick gets every button; by default the positive button
     * goes to onConfirm and the negative one to onCancel.
     */
    public static class ConfirmDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Other values, such as a neutral button, reach neither onConfirm nor onCancel.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onConfirm(dialog, which);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                onCancel(dialog, which);
            }
        }

        public void onConfirm(DialogInterface dialog, int which) {
        }

        public void onCancel(DialogInterface dialog, int which) {
        }

        /**
         * The dialog went away, whatever the answer.
         */
        public void onDismissed(DialogInterface dialog) {
        }
    }

    /**
     * Texts are kept in the arguments; the listener lives as long as this instance.
     */
    public static class MessageDialogFragment extends DialogFragment {
        private static final String ARG_MESSAGE = "message";
        private static final String ARG_POSITIVE = "positive";
        private static final String ARG_NEGATIVE = "negative";
        private static final String ARG_TWO_BUTTONS = "two_buttons";

        /**
         * Not kept across recreation, so it is null for a dialog rebuilt by the system.
         */
        ConfirmDialogListener listener;

        /**
         * Null button texts stand for the default confirm and cancel texts.
         */
        static MessageDialogFragment newInstance(String message, String positiveText, String negativeText,
                                                 boolean twoButtons) {
            MessageDialogFragment f = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            args.putString(ARG_POSITIVE, positiveText);
            args.putString(ARG_NEGATIVE, negativeText);
            args.putBoolean(ARG_TWO_BUTTONS, twoButtons);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // One listener serves both buttons; the which value tells them apart.
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            };

            Bundle args = getArguments();
            String positiveText = args.getString(ARG_POSITIVE);
            String negativeText = args.getString(ARG_NEGATIVE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(args.getString(ARG_MESSAGE))
                    .setPositiveButton(positiveText != null ? positiveText : getString(R.string.confirm), onClick);
            // One-button dialogs get no negative button, so for them onCancel fires only through
            // back or a touch outside.
            if (args.getBoolean(ARG_TWO_BUTTONS)) {
                builder.setNegativeButton(negativeText != null ? negativeText : getString(R.string.cancel), onClick);
            }
            return builder.create();
        }

        /**
         * Backing out is reported as BUTTON_NEGATIVE, so the listener's onCancel handles it like a
         * press of the cancel button. The dismiss call follows.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (listener != null) {
                listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        }

        /**
         * Runs after every way of closing, whether a button press or a cancel, so onDismissed
         * comes after onConfirm or onCancel. This is where ArticleFragment leaves the screen once
         * an error alert is gone.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (listener != null) {
                listener.onDismissed(dialog);
            }
        }
    }
}

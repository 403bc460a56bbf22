/*
 * Shows a bottom-anchored, non-modal dialog where a comment is written or edited, then saves it to
 * the server. A caller makes one with newInstance and passes the comment through show, which
 * stores it and adds the fragment to the back stack under BACK_STACK_TAG. onStart then styles the
 * window, fills the editor from the comment and raises the keyboard. Saving picks one of two
 * request paths by GlinkSdk.isKorean(), posts a CommentSaveEvent on the bus when the save
 * succeeds, and calls close. The comment field is the shared state: show sets it, onStart,
 * populateEditor and saveComment read it, and close clears it.
 */
package com.naver.glink.android.sdk.ui.article;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Broadcaster;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentPostResponse;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.widget.PreImeKeyListeningEditText;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.ByteLengthInputFilter;
import com.naver.glink.android.sdk.util.CountFormatter;
import com.naver.glink.android.sdk.util.TextWatcherWrapper;

public class CommentFragment extends DialogFragment {
    private static final String TAG = "CommentFragment";
    /**
     * Name of the back-stack entry that show adds and close pops inclusively, so popping it
     * removes this fragment's transaction.
     */
    public static final String BACK_STACK_TAG = "com.naver.glink.COMMENT_BACK_STACK";

    /**
     * Limit handed to the ByteLengthInputFilter set on the editor.
     */
    private static final int MAX_LENGTH = 1000;

    /**
     * The arguments bundle is empty, so the comment is never saved with the fragment and reaches
     * it only through show.
     */
    public static CommentFragment newInstance() {
        Bundle args = new Bundle();

        CommentFragment fragment = new CommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set by show, cleared by close; populateEditor and saveComment need it non-null.
     */
    private Comment comment;
    /**
     * Used only by the non-Korean save request.
     */
    private int cafeMemberLevel;

    private Button saveButton;
    private PreImeKeyListeningEditText commentEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comment, container, false);

        commentEdit = (PreImeKeyListeningEditText) v.findViewById(R.id.comment_edit);
        commentEdit.setFilters(new InputFilter[]{new ByteLengthInputFilter(MAX_LENGTH)});

        saveButton = (Button) v.findViewById(R.id.comment_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment();
            }
        });

        commentEdit = (PreImeKeyListeningEditText) v.findViewById(R.id.comment_edit);
        commentEdit.addTextChangedListener(new TextWatcherWrapper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every edit, so the button is enabled only while
                // CountFormatter.isBlank reports false for the current text.
                saveButton.setEnabled(!CountFormatter.isBlank(s.toString()));
            }
        });
        commentEdit.setOnKeyPreImeListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is caught before the input method sees it, and only on release; it
                // closes the whole dialog instead of just dropping the keyboard, and returning
                // true consumes the event.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    close();
                    return true;
                }
                return false;
            }
        });
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus also hides the soft keyboard, which hideKeyboard ties to this
                // view's window.
                if (!hasFocus) {
                    hideKeyboard(commentEdit);
                }
            }
        });

        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this runs on the freshly
        // created dialog before the fragment's view is attached to it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fragment the system restored has no comment to edit, so it closes.
        if (comment == null) {
            close();
            return;
        }

        // Without a dialog there is no window to style, so the layout and keyboard setup below are
        // skipped.
        if (getDialog() == null) {
            return;
        }

        // Resize mode lets the bottom-anchored dialog sit above the keyboard; onStop sets the
        // activity back to pan mode.
        GlinkSdk.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.horizontalMargin = 0.0f;
        lp.dimAmount = 0.0f;
        getDialog().getWindow().setAttributes(lp);
        // No dimming behind, full width, pinned to the bottom-left corner, and
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window reach the activity behind
        // it.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.LEFT);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs on every start, so the editor is refilled from the comment's current content each
        // time the dialog becomes visible.
        populateEditor();
        showKeyboard(commentEdit);
    }

    @Override
    public void onStop() {
        // Restores pan mode for the activity once the dialog stops.
        GlinkSdk.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onStop();
    }

    /**
     * Does nothing for a null activity or comment. The fragment's class name is the tag: if a
     * fragment with that tag is already present, no second one is added and only the editor is
     * refilled.
     */
    public void show(Activity activity, Comment comment, int cafeMemberLevel) {
        if (activity == null || comment == null) {
            return;
        }

        this.comment = comment;
        this.cafeMemberLevel = cafeMemberLevel;

        FragmentManager fm = activity.getFragmentManager();
        String className = this.getClass().getName();

        if (fm.findFragmentByTag(className) == null) {
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            fm.beginTransaction().add(this, className)
                    .addToBackStack(BACK_STACK_TAG)
                    .commitAllowingStateLoss();
        } else {
            populateEditor();
        }
    }

    /**
     * Puts the cursor after the last character, e.g. content "abc" leaves the selection at 3.
     */
    private void populateEditor() {
        commentEdit.setText(comment.content);
        commentEdit.setSelection(commentEdit.getText().length());
    }

    /**
     * A no-op when the fragment is not attached to a manager; otherwise pops back to and including
     * the BACK_STACK_TAG entry, then drops the comment.
     */
    public void close() {
        if (getFragmentManager() == null) {
            return;
        }

        getFragmentManager().popBackStack(BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        comment = null;
    }

    private void saveComment() {
        // The edited text is written into the comment before the request, so the comment carried
        // by CommentSaveEvent holds the new content.
        comment.content = commentEdit.getText().toString();

        if(GlinkSdk.isKorean()){

            // Korean path: on success posts the event with saveResponse set, broadcasts new
            // comments with their article id, and closes.
            Requests.saveCommentRequest(comment).execute(getActivity(), new RequestListener<Responses.CommentSaveResponse>(true) {
                @Override
                public void onFailure(Responses.CommentSaveResponse response, VolleyError error) {
                    // On failure the dialog stays open; an alert appears only when the response
                    // carries an error message.
                    if (response != null && response.hasErrorMessage()) {
                        DialogHelper.showAlert(getFragmentManager(), response.getError().errorMessage);
                    }
                }

                @Override
                public void onSuccess(Responses.CommentSaveResponse response) {
                    BusProvider.getBus().post(new CommentSaveEvent(comment, response));
                    if (comment.isNewComment()) {
                        Broadcaster.notifyCommentWritten(comment.articleId);
                    }
                    close();
                }	
            });
        }
        else {

            // Other path: sends the member level along with the comment.
            CommentRequests.saveRequest(comment, cafeMemberLevel).execute(getActivity(), new RequestListener<CommentRequests.CommentPostResponse>(true) {
                @Override
                public void onFailure(CommentRequests.CommentPostResponse response, VolleyError error) {
                    if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                        DialogHelper.showAlert(getFragmentManager(), response.getMessage());
                    }
                }

                @Override
                public void onSuccess(CommentRequests.CommentPostResponse response) {

                    // A callback here can still report a rejected save through response.success;
                    // the server message is then shown as an alert, and the dialog closes in both
                    // cases.
                    if ( response.success ) {
                        BusProvider.getBus().post(new CommentSaveEvent(comment, response));
                        if (comment.isNewComment()) {
                            Broadcaster.notifyCommentWritten(comment.articleId);
                        }

                    } else {
                        DialogHelper.showAlert(getFragmentManager(), response.getMessage());
                    }

                    close();
                }
            });			
        }
    }

    /**
     * Focus is taken at once, but the keyboard is forced up 300 ms later; any exception, such as
     * getActivity() returning null after the fragment detached in that time, is only logged.
     */
    private void showKeyboard(final View view) {
        view.requestFocus();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                } catch(Exception ex) {
                    Log.d(TAG, "exception: " + ex);
                }

            }
        }, 300);
    }

    /**
     * Hides the keyboard using this view's window token, then clears the view's focus.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * @see CommentSaveResponse
     */
    public static class CommentSaveEvent {
        /**
         * Each constructor fills one response field and sets the other to null, so a subscriber
         * tells the Korean path (saveResponse) from the other (postResponse) by which one is set.
         */
        public final Comment comment;
        public final Responses.CommentSaveResponse saveResponse;

        public final CommentPostResponse postResponse;

        CommentSaveEvent(Comment comment, Responses.CommentSaveResponse response) {
            this.comment = comment;
            this.saveResponse = response;

            this.postResponse = null;
        }

        CommentSaveEvent(Comment comment, CommentPostResponse response) {
            this.comment = comment;
            this.saveResponse = null;

            this.postResponse = response;
        }

    }

    /**
     * @see CommentPostResponse
     */
    public static class CommentPostResult {
        /**
         * Pairs an article id with the post response.
         */
        public final int articleId;
        public final CommentPostResponse response;

        CommentPostResult(int articleId, CommentPostResponse response) {
            this.articleId = articleId;
            this.response = response;
        }
    }
}

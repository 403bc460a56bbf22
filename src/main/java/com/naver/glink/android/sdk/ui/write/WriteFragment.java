/*
 * Drives the screen where a user writes or edits an article made of a subject, one text body and
 * image or video attachments shown in a list. onCreate reads the article from the fragment
 * arguments. onViewCreated wires the pickers and calls prepareImages, which compresses any
 * not-yet-uploaded images and then calls submit. submit runs a chain of login, cafe info and
 * write-permission request, re-entering itself from each callback; the write response fills the
 * menus and creates the adapter. Saving is a loop: saveArticle uploads pending attachments through
 * uploadAttachments, and each completion goes to onAttachmentUploaded, which calls saveArticle
 * again once uploadRequests drains, until nothing is pending and the save request runs. Fields
 * such as resumePending and saveResponse hold actions that arrive while the fragment is not
 * resumed until onResume.
 */
package com.naver.glink.android.sdk.ui.write;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.naver.glink.android.sdk.Broadcaster;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.api.request.VideoUploadRequests;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.ItemsDialogFragment;
import com.naver.glink.android.sdk.ui.base.ActivityStateUtils;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;
import com.naver.glink.android.sdk.ui.base.LoadingIndicator;
import com.naver.glink.android.sdk.ui.write.model.Attachment;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.android.sdk.ui.write.model.VideoAttachment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.util.ByteLengthInputFilter;
import com.naver.glink.android.sdk.util.CafeAppUtils;
import com.naver.glink.android.sdk.util.DebouncedClickListener;
import com.naver.glink.android.sdk.util.FileUtils;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.util.ScaleTypeImageViewTarget;
import com.naver.glink.android.sdk.util.TextWatcherWrapper;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WriteFragment extends BaseListFragment {
    /**
     * Request codes keep the picker results in onActivityResult apart from the permission results
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST_PICK_IMAGE = 500;
    private static final int REQUEST_PICK_VIDEO = 501;
    private static final int REQUEST_IMAGE_PERMISSION = 502;
    private static final int REQUEST_VIDEO_PERMISSION = 503;
    /**
     * 1024 * 1024 * 200 = 209,715,200 bytes; onActivityResult accepts a picked video only when its
     * size is strictly below this.
     */
    static final int MAX_VIDEO_SIZE_BYTES = 1024 * 1024 * 200; // 200MB

    private static final String ARG_ARTICLE = "com.naver.glink.ARG_ARTICLE";
    /**
     * Model being edited, read from the arguments; adapter rows, validation, uploads and the save
     * request all read or write it.
     */
    private WritingArticle article;
    /**
     * Stays null until submit's write or modify request succeeds; the pick buttons ignore taps and
     * showMenuDialog re-runs submit while it is null.
     */
    private Responses.WriteArticleResponse writeArticleResponse;
    /**
     * Upload authorisation, fetched lazily by uploadAttachments and reused across passes;
     * onUploadFailed clears it so the next attempt fetches a new one.
     */
    private Responses.AttachAuthResponse attachAuthResponse;
    /**
     * Uploads in flight for the current batch, or null when no batch is running;
     * onAttachmentUploaded triggers the save once it becomes empty.
     */
    private List<Request<? extends Response>> uploadRequests;
    /**
     * Attachments whose file path could not be resolved; saveArticle removes them from every later
     * pending list, so they are not tried again. Only adds appear in this class.
     */
    private List<Attachment> failedAttachments = new ArrayList<>();
    private WriteAdapter adapter;
    /**
     * Set when a picker activity is launched and cleared in onActivityResult, so a second tap
     * cannot open another picker.
     */
    private boolean pickerOpen;
    private EditText subjectEdit;
    private EditText contentEdit;
    /**
     * Keeps confirmExit from stacking a second confirm dialog while one is shown.
     */
    private boolean exitDialogShowing;
    /**
     * Set by closeWriter when it is called while not resumed; onResume then closes the writer
     * instead of refreshing.
     */
    private boolean resumePending;
    /**
     * Save success that arrived while the fragment was not resumed, delivered to onSaveSuccess in
     * the next onResume.
     */
    private Responses.SaveArticleResponse saveResponse;
    private OnWriteFailedListener failureListener;

    /**
     * The article travels as a parcelable argument so that onCreate can read it back after the
     * fragment is recreated.
     */
    public static WriteFragment newInstance(WritingArticle article) {
        WriteFragment fragment = new WriteFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ARTICLE, article);
        fragment.setArguments(args);
        return fragment;
    }

    public WriteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            article = getArguments().getParcelable(ARG_ARTICLE);
            if (article != null) {
                // Column count is 4 when the SDK is active and 2 otherwise; it sets how many slots
                // each attachment row shows and the row height in createAttachmentsView.
                article.setColumnCount(GlinkSdk.isActive() ? 4 : 2);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a restored instance after a process restart the SDK is detached and the method
        // returns, so no picker listeners, scroll listener or adapter are set up.
        if (ActivityStateUtils.isProcessRestarted() && savedInstanceState != null) {
            GlinkSdk.detachGlinkSafely(getActivity());
            return;
        }

        // When the SDK is active the navigation bar becomes the first list row (TYPE_NAVIGATION),
        // so the fixed portrait copy is hidden; otherwise the fixed view is bound directly.
        if (GlinkSdk.isActive()) {
            view.findViewById(R.id.navigation_for_portrait).setVisibility(View.GONE);
        } else {
            createNavigationView(view.findViewById(R.id.navigation_for_portrait), null);
        }

        View pickImageButton = view.findViewById(R.id.pick_image);
        GlinkSdk.getTheme().applyIcon(pickImageButton, R.drawable.gl_btn_flpic);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the write response exists, because attachments are only
                // allowed once write permission is known.
                if (writeArticleResponse == null) {
                    return;
                }
                pickImage();
            }
        });
        View pickVideoButton = view.findViewById(R.id.pick_movie);
        GlinkSdk.getTheme().applyIcon(pickVideoButton, R.drawable.gl_btn_flmov);
        pickVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (writeArticleResponse == null) {
                    return;
                }
                pickVideo();
            }
        });
        getListView().setFocusable(false);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Hides the keyboard when the focused field's row scrolls off the top. With the
                // navigation row the order is navigation 0, header 1, text 2, so the subject is
                // hidden once firstVisibleItem > 1; without it the thresholds drop by one.
                if (subjectEdit != null && firstVisibleItem > (GlinkSdk.isActive() ? 1 : 0) && subjectEdit.isFocused()) {
                    hideKeyboardFrom(subjectEdit);
                }
                if (contentEdit != null && firstVisibleItem > (GlinkSdk.isActive() ? 2 : 1) && contentEdit.isFocused()) {
                    hideKeyboardFrom(contentEdit);
                }
            }
        });

        // Starts the chain that ends in submit, which creates the adapter.
        prepareImages();

        // Only the non-Korean path uploads videos through VideoUploader, matching its use in
        // uploadAttachments.
        if (GlinkSdk.isNotKorean()) {
            VideoUploader.prepare(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A close requested while paused is carried out now and nothing else in onResume runs.
        if (resumePending) {
            closeWriter(false);
            return;
        }

        if (getView() != null) {
            // Rebinds every row 300 ms after resume, so the header and thumbnails reflect changes
            // made while away.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }, 300);
        }

        // Finishes a save whose success arrived while paused; clearing the field afterwards keeps
        // it from being handled twice.
        if (saveResponse != null) {
            onSaveSuccess(saveResponse);
            saveResponse = null;
        }

        GlinkSdk.loadChannelInfo();
    }

    /**
     * Gate chain: each unmet step (login, cafe info) starts an async action and returns, and that
     * action's callback calls submit again so the checks restart from the top. Once
     * writeArticleResponse is set, later calls do nothing.
     */
    private void submit() {
        if (!LoginManager.isLoggedIn(getActivity())) {
            String message = GlinkSdk.isKorean()
                    ? getString(R.string.require_login_message)
                    : getString(R.string.need_login);
            // The listener holds the fragment weakly; a successful login calls submit again and a
            // failed one closes the writer.
            LoginManager.requestLogin(getActivity(), new WeakLoginListener(this))
                    .setLabelAndOptions(message,
                            new DialogHelper.ConfirmDialogListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Any button other than the positive one closes the writer
                                    // without confirmation.
                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                        closeWriter(false);
                                    }
                                }
                            }
                    )
                    .start();
            return;
        }

        // The cafe response must be cached first; a successful load re-enters submit, and a
        // failure closes the writer.
        if (CacheRequests.getCafeResponse() == null) {
            CacheRequests.loadCafeResponse(getActivity(), new RequestListener<Responses.CafeResponse>() {
                @Override
                public void onSuccess(Responses.CafeResponse response) {
                    submit();
                }

                @Override
                public void onFailure(Responses.CafeResponse response, VolleyError error) {
                    closeWriter(false);
                    super.onFailure(response, error);
                }
            });
            return;
        }

        if (writeArticleResponse == null) {
            Request<Responses.WriteArticleResponse> writeRequest;
            // Four variants: new article or modify by article id, each through the Korean Requests
            // or the global GRequests.
            if (article.isNewArticle()) {
                writeRequest = GlinkSdk.isKorean()
                        ? Requests.writeArticleRequest()
                        : GRequests.writeArticleRequest();
            } else {
                writeRequest = GlinkSdk.isKorean()
                        ? Requests.modifyArticleRequest(article.getArticleId())
                        : GRequests.modifyArticleRequest(article.getArticleId());
            }
            writeRequest.execute(getActivity(), new RequestListener<Responses.WriteArticleResponse>(true) {
                @Override
                public void onSuccess(Responses.WriteArticleResponse response) {
                    // A menu id of -1 means none chosen; a preselected menu missing from the
                    // returned menus is reset to -1 and the user is told they lack write
                    // permission.
                    if (article.getMenuId() != -1) {
                        Menu selectedMenu = response.getMenu(article.getMenuId());
                        if (selectedMenu == null) {
                            article.setMenuId(-1);
                            DialogHelper.showAlert(getFragmentManager(), getString(R.string.write_permission_error));
                        }
                    }
                    writeArticleResponse = response;
                    article.applyWriteResponse(writeArticleResponse);
                }

                @Override
                public void onFailure(Responses.WriteArticleResponse response, VolleyError error) {
                    if (failureListener != null) {
                        failureListener.onWriteFailed(response, error);
                    }
                }

                // Runs after success and failure alike, so the list appears in both cases; the
                // adapter is created once, and later passes only rebind the header with the chosen
                // menu name.
                @Override
                public void onFinally(Responses.WriteArticleResponse response, VolleyError error) {
                    if (getListAdapter() == null) {
                        adapter = new WriteAdapter();
                        setListAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Compresses every image attachment that has no uploadResult yet. The pending list counts
     * outstanding callbacks, and submit runs when the last one returns, or at once when nothing
     * needed compressing.
     */
    private void prepareImages() {
        final List<Attachment> pending = new ArrayList<>();
        for (final ImageAttachment image : article.getImageAttachments()) {
            if (image.uploadResult != null) continue;
            pending.add(image);

            ImagePicker.compressImage(getActivity(), image.uri, new ImagePicker.PickCallback() {
                @Override
                public void onImageReady(Uri compressedFile) {
                    // Once detached, the callback stops here and submit is not called for this
                    // image.
                    if (getActivity() == null) return;

                    File cachePath = ImagePicker.getImageCacheDir(getActivity());
                    // The attachment is swapped only when the returned file lies under the image
                    // cache directory; otherwise the original uri stays.
                    if (compressedFile != null && compressedFile.getPath().contains(cachePath.getPath())) {
                        final ImageAttachment updatedImage = new ImageAttachment(compressedFile);
                        article.replaceAttachment(image, updatedImage);
                    }
                    // Removing by identity lets the last callback, in whatever order they finish,
                    // be the one that calls submit.
                    pending.remove(image);
                    if (pending.isEmpty()) {
                        submit();
                    }
                }
            });
        }

        if (pending.isEmpty()) {
            submit();
        }
    }

    /**
     * A refresh event closes the keyboard on both edit fields.
     */
    @Subscribe
    public void onEventRefresh(final GlinkSdk.GlinkModel model) {
        hideKeyboardFrom(subjectEdit);
        hideKeyboardFrom(contentEdit);
    }

    public void setFailureListener(OnWriteFailedListener listener) {
        this.failureListener = listener;
    }

    public interface OnWriteFailedListener {
        void onWriteFailed(Responses.WriteArticleResponse errorResponse, VolleyError error);
    }

    /**
     * Event posted by onSaveSuccess, carrying the server's save response to subscribers.
     */
    public static class SavedArticle extends BaseModel {
        public final Responses.SaveArticleResponse savedResponse;

        SavedArticle(Responses.SaveArticleResponse savedResponse) {
            this.savedResponse = savedResponse;
        }
    }

    /**
     * Uses a weak reference so a pending login does not keep the fragment alive; callbacks for a
     * collected or detached fragment are dropped.
     */
    private static class WeakLoginListener implements Glink.OnLoggedInListener {
        private final WeakReference<WriteFragment> fragmentRef;

        WeakLoginListener(WriteFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLoggedIn(boolean success) {
            final WriteFragment writeFragment = fragmentRef.get();
            if (writeFragment == null || writeFragment.getActivity() == null) {
                return;
            }
            if (success) {
                writeFragment.submit();
            } else {
                writeFragment.closeWriter(false);
            }
        }
    }

    /**
     * Rows in order: optional navigation, header (menu button and subject), one text row, then
     * attachment rows of getColumnCount slots each.
     */
    class WriteAdapter extends BaseAdapter {
        static final int TYPE_NAVIGATION = 0;
        static final int TYPE_HEADER = 1;
        static final int TYPE_TEXT = 2;
        static final int TYPE_ATTACHMENTS = 3;
        static final int MAX_SUBJECT_LENGTH = 200;
        /**
         * Ordered row types; its last entry, TYPE_ATTACHMENTS, stands for every position past the
         * fixed rows.
         */
        final List<Integer> visibleViewTypes;
        /**
         * Ids for up to four slots per row; slots at or beyond the column count are hidden in
         * createAttachmentsView.
         */
        final List<AttachmentViewIds> attachmentViewIds = Arrays.asList(
            new AttachmentViewIds(R.id.attachment1, R.id.thumbnail1, R.id.delete_attachment1, R.id.video_icon1, R.id.video_gradient1),
            new AttachmentViewIds(R.id.attachment2, R.id.thumbnail2, R.id.delete_attachment2, R.id.video_icon2, R.id.video_gradient2),
            new AttachmentViewIds(R.id.attachment3, R.id.thumbnail3, R.id.delete_attachment3, R.id.video_icon3, R.id.video_gradient3),
            new AttachmentViewIds(R.id.attachment4, R.id.thumbnail4, R.id.delete_attachment4, R.id.video_icon4, R.id.video_gradient4)
        );

        WriteAdapter() {
            List<Integer> viewTypes = new ArrayList<Integer>();
            if (GlinkSdk.isActive()) {
                viewTypes.add(TYPE_NAVIGATION);
            }
            viewTypes.add(TYPE_HEADER);
            viewTypes.add(TYPE_TEXT);
            viewTypes.add(TYPE_ATTACHMENTS);
            visibleViewTypes = Collections.unmodifiableList(viewTypes);
        }

        @Override
        public int getViewTypeCount() {
            // Four types are always declared, even when the navigation row is absent, so the
            // ListView can recycle any type.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Clamps the position so every index past the text row maps to TYPE_ATTACHMENTS.
            // Without navigation the list is [HEADER, TEXT, ATTACHMENTS], so position 5 gives
            // min(5, 2) = 2, which is attachments.
            return visibleViewTypes.get(Math.min(position, visibleViewTypes.size() - 1));
        }

        @Override
        public int getCount() {
            // Fixed rows are size - 1 because the attachments entry is not a row on its own.
            // Active with 2 attachment rows: (4 - 1) + 2 = 5.
            return (visibleViewTypes.size() - 1) + article.getAttachmentRowCount();
        }

        @Override
        public Object getItem(int position) {
            switch (getItemViewType(position)) {
                case TYPE_NAVIGATION:
                case TYPE_HEADER:
                    return null;
                case TYPE_TEXT:
                    // The single text row always edits the first content element.
                    return article.getContents().get(0);
                case TYPE_ATTACHMENTS:
                    // Subtracts the fixed rows to get the attachment row index. Without
                    // navigation, position 3 maps to row 3 - 2 = 1.
                    return article.getAttachmentRow(position - (visibleViewTypes.size() - 1));
            }
            throw new IllegalStateException("지원하지 않는 view type 입니다.");
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_NAVIGATION:
                    return createNavigationView(convertView, parent);
                case TYPE_HEADER:
                    return createHeaderView(convertView, parent);
                case TYPE_TEXT:
                    return createTextView((Text) getItem(position), convertView, parent);
                case TYPE_ATTACHMENTS:
                    return createAttachmentsView((List<Attachment>) getItem(position), convertView, parent);
            }
            throw new IllegalStateException("지원하지 않는 viewType 입니다.");
        }

        /**
         * Binds the header: the menu label comes from the write response, or a prompt when no menu
         * matches, and the subject field holds the article subject.
         */
        private View createHeaderView(View convertView, ViewGroup parent) {
            boolean created = false;
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_write_header, parent, false);
                created = true;
            }

            TextView menusButton = (TextView) view.findViewById(R.id.menus_button);
            final Menu selectedMenu = writeArticleResponse == null
                    ? null
                    : writeArticleResponse.getMenu(article.getMenuId());
            if (selectedMenu == null) {
                menusButton.setText(getString(R.string.select_menu_button));
            } else {
                menusButton.setText(selectedMenu.getMenuName());
            }
            menusButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    showMenuDialog();
                }
            });

            // Reassigned on every bind, so the scroll listener and keyboard hiding always act on
            // the field currently on screen.
            subjectEdit = (EditText) view.findViewById(R.id.subject);
            subjectEdit.setText(article.getSubject());
            // The filter and watcher are attached only to a freshly inflated view; a recycled view
            // already has them, and adding them again would stack watchers.
            if (created) {
                // The subject is capped at MAX_SUBJECT_LENGTH (200) through ByteLengthInputFilter.
                subjectEdit.setFilters(new InputFilter[]{ new ByteLengthInputFilter(MAX_SUBJECT_LENGTH) });
                subjectEdit.addTextChangedListener(new TextWatcherWrapper() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        article.setSubject(s.toString());
                    }
                });
            }

            return view;
        }

        private View createTextView(Text text, View convertView, ViewGroup parent) {
            boolean created = false;
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_write_text, parent, false);
                created = true;
            }

            contentEdit = (EditText) view.findViewById(R.id.content);
            contentEdit.setText(text.getText());
            // The tag holds the Text being edited; the watcher writes into whatever Text is tagged
            // at that moment, so a rebind redirects edits to the new element.
            contentEdit.setTag(text);
            if (created) {
                contentEdit.addTextChangedListener(new TextWatcherWrapper() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (contentEdit.getTag() != null) {
                            ((Text) contentEdit.getTag()).setText(s.toString());
                        }
                    }
                });
            }

            return view;
        }

        private View createAttachmentsView(List<Attachment> attachments, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_write_attachments, parent, false);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Row width in dp: 128 per column plus 4 for each gap. With 4 columns that is 512
                // + 12 = 524; with 2 it is 256 + 4 = 260.
                final int totalWidthDp = (128 * article.getColumnCount()) + (4 * (article.getColumnCount() - 1));
                // Height scales screen width by 77 / totalWidthDp in integer math. With a 1080 px
                // screen and 4 columns, 1080 * 77 / 524 = 158; with 2 columns, 83160 / 260 = 319.
                params.height = GlinkSdk.getState().getScreenSize().x * 77 / totalWidthDp; // 맨 끝의 padding 은 포함하지 않는다.
                view.setLayoutParams(params);
            }

            // Slot i shows attachment i when the row has one and becomes invisible otherwise;
            // slots past the column count are removed from layout.
            for (int i = 0; i < attachmentViewIds.size(); i++) {
                AttachmentViewIds viewIds = attachmentViewIds.get(i);
                if (i < article.getColumnCount()) {
                    bindAttachmentSlot(view, viewIds, i < attachments.size() ? attachments.get(i) : null);
                } else {
                    view.findViewById(viewIds.attachmentLayoutId).setVisibility(View.GONE);
                }
            }

            return view;
        }

        /**
         * A null attachment makes the slot INVISIBLE rather than GONE, so the remaining slots keep
         * their positions.
         */
        private void bindAttachmentSlot(View parent, AttachmentViewIds viewIds, final Attachment attachment) {
            View attachmentLayout = parent.findViewById(viewIds.attachmentLayoutId);
            if (attachment == null) {
                attachmentLayout.setVisibility(View.INVISIBLE);
                return;
            }

            attachmentLayout.setVisibility(View.VISIBLE);
            ImageView thumbnailView = (ImageView) parent.findViewById(viewIds.thumbnailId);
            if (attachment instanceof ImageAttachment) {
                Uri imageUri = ((ImageAttachment) attachment).getDisplayUri();
                // Images already in the picker cache load as a center-cropped bitmap; others go
                // through a center-scaled target that shows the no-thumbnail picture on error.
                if (ImagePicker.isInCache(getActivity(), imageUri)) {
                    Glide.with(getActivity())
                            .load(imageUri)
                            .asBitmap()
                            .centerCrop()
                            .into(thumbnailView);
                } else {
                    Glide.with(getActivity())
                            .load(imageUri)
                            .error(R.drawable.gl_img_write_nothumbnail_pic)
                            .centerCrop()
                            .into(ScaleTypeImageViewTarget.createCenter(thumbnailView));
                }
                parent.findViewById(viewIds.videoIconId).setVisibility(View.GONE);
                parent.findViewById(viewIds.videoGradientId).setVisibility(View.GONE);

            } else if (attachment instanceof VideoAttachment) {
                final VideoAttachment videoAttachment = (VideoAttachment) attachment;

                Glide.with(getActivity())
                        .load(videoAttachment.getThumbnailUri())
                        .signature(new StringSignature(videoAttachment.getThumbnailUri() + ":" + WriteFragment.this))
                        .error(R.drawable.gl_img_write_nothumbnail_mov)
                        .centerCrop()
                        .into(ScaleTypeImageViewTarget.createCenter(thumbnailView));


                // Video slots show the play icon and gradient that image slots hide, so a recycled
                // slot always matches its current type.
                parent.findViewById(viewIds.videoIconId).setVisibility(View.VISIBLE);
                parent.findViewById(viewIds.videoGradientId).setVisibility(View.VISIBLE);
            }
            // The listener captures this slot's attachment, removes it from the article and
            // rebinds, which may drop an attachment row.
            parent.findViewById(viewIds.deleteId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    article.removeAttachment(attachment);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Resource ids for one attachment slot: container, thumbnail, delete button, video icon and
     * gradient.
     */
    static class AttachmentViewIds {
        final int attachmentLayoutId;
        final int thumbnailId;
        final int deleteId;
        final int videoIconId;
        final int videoGradientId;

        AttachmentViewIds(int attachmentLayoutId, int thumbnailId, int deleteId, int videoIconId, int videoGradientId) {
            this.attachmentLayoutId = attachmentLayoutId;
            this.thumbnailId = thumbnailId;
            this.deleteId = deleteId;
            this.videoIconId = videoIconId;
            this.videoGradientId = videoGradientId;
        }
    }

    /**
     * Without a write response there are no menus to offer, so submit is tried again instead of
     * opening the dialog.
     */
    private void showMenuDialog() {
        if (writeArticleResponse == null) {
            submit();
            return;
        }

        List<String> menuNames = new ArrayList<>();
        for (Menu menu : writeArticleResponse.menus) {
            menuNames.add(menu.getMenuName());
        }

        // Stays -1 when the current menu id matches no menu, so the dialog opens with nothing
        // selected.
        int selectedItemIndex = -1;
        for (Menu menu : writeArticleResponse.menus) {
            if (article.getMenuId() == menu.getMenuId()) {
                selectedItemIndex = writeArticleResponse.menus.indexOf(menu);
                break;
            }
        }

        DialogFragment dialog = ItemsDialogFragment.newInstance(
                getString(R.string.select_menu),
                menuNames,
                selectedItemIndex
        );
        // onItemClicked uses this tag to tell the menu choice apart from other item dialogs.
        dialog.show(getFragmentManager(), WriteFragment.MENU_DIALOG_TAG);
    }

    private static final String MENU_DIALOG_TAG = "MENU_DIALOG_TAG";

    /**
     * event.which indexes the menus in the same order used to build menuNames, so it maps straight
     * back to a Menu.
     */
    @Subscribe
    public void onItemClicked(ItemsDialogFragment.ItemClickedEvent event) {
        if (TextUtils.equals(event.tag, MENU_DIALOG_TAG)) {
            Menu menu = writeArticleResponse.menus.get(event.which);
            article.setMenuId(menu.getMenuId());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When not resumed, the close is deferred through resumePending to the next onResume; with
     * confirm set, the exit goes through confirmExit.
     */
    private void closeWriter(boolean confirm) {
        if (!isResumed()) {
            resumePending = true;
            return;
        }

        if (confirm) {
            confirmExit(new Runnable() {
                @Override
                public void run() {
                    ActivityStateUtils.goBack(getActivity());
                }
            });
        } else {
            ActivityStateUtils.goBack(getActivity());
        }
    }

    /**
     * An empty article leaves at once without running onConfirm; otherwise a single confirm dialog
     * is shown and onConfirm runs only when the user confirms.
     */
    public void confirmExit(final Runnable onConfirm) {
        hideKeyboard();
        if (article.isEmpty()) {
            ActivityStateUtils.goBack(getActivity());
        } else {
            if (!exitDialogShowing) {
                exitDialogShowing = true;

                DialogHelper.showConfirm(getFragmentManager(), getString(R.string.cancel_article_write_confirm_message),
                        new DialogHelper.ConfirmDialogListener() {
                            @Override
                            public void onConfirm(DialogInterface dialog, int which) {
                                if (onConfirm != null) {
                                    onConfirm.run();
                                }
                            }

                            @Override
                            public void onDismissed(DialogInterface dialog) {
                                super.onDismissed(dialog);
                                // Cleared on dismiss, whichever button was used, so the next exit
                                // attempt can show the dialog again.
                                exitDialogShowing = false;
                            }
                        });
            }
        }
    }

    /**
     * Re-entered after the upload auth arrives and after each batch of uploads finishes; every
     * pass validates again, uploads whatever is still pending, and sends the save only when
     * nothing is left.
     */
    private void saveArticle() {
        hideKeyboard();

        String errorMessage = article.getValidationError();
        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            DialogHelper.showAlert(getFragmentManager(), getString(R.string.internet_not_connected_error));
            return;
        }

        // The indicator is shown once across all passes; progress counting is turned on when
        // contents holds more than its single text entry.
        if (!LoadingIndicator.isShowing()) {
            boolean countAttachments = article.getContents().size() != 1;
            LoadingIndicator.show(getActivity(), getString(R.string.article_save_progress_message), countAttachments);
        }

        // 저장하기 전에 부착한 이미지/영상을 서버에 모두 업로드한다
        final List<Attachment> uploadingAttachments = article.getPendingAttachments();
        // 이전에 image uploading 에 실패했던 attachment 는 일단 제외한다
        uploadingAttachments.removeAll(failedAttachments);
        // Hands off to the upload step, which calls saveArticle again once the batch completes.
        if (uploadingAttachments.size() > 0) {
            uploadAttachments(uploadingAttachments);
            return;
        }

        Request<Responses.SaveArticleResponse> saveArticleRequest =
                GlinkSdk.isKorean()
                        ? Requests.saveArticleRequest(article)
                        : GRequests.saveArticleRequest(article);
        saveArticleRequest.execute(getActivity(), new RequestListener<Responses.SaveArticleResponse>() {
            @Override
            public void onSuccess(Responses.SaveArticleResponse response) {
                // A paused fragment keeps the response for onResume instead of navigating now.
                if (isResumed()) {
                    WriteFragment.this.onSaveSuccess(response);
                } else {
                    saveResponse = response;
                }

                // Only new articles are broadcast, with the menu id, article id and number of
                // video attachments.
                if (article.isNewArticle()) {
                    Broadcaster.notifyArticleWritten(response.menuId, response.articleId, article.getVideoAttachments().size());
                }
            }

            @Override
            public void onFailure(Responses.SaveArticleResponse response, VolleyError error) {
                // An alert appears only when the response carries a server message; other failures
                // just hide the indicator.
                if (response != null && response.hasErrorMessage()) {
                    DialogHelper.showAlert(getFragmentManager(), response.getError().errorMessage);
                }
            }

            @Override
            public void onFinally(Responses.SaveArticleResponse response, VolleyError error) {
                // Hides the indicator on every outcome.
                LoadingIndicator.hide();
            }
        });
    }

    /**
     * Posts the saved event, clears the image cache, leaves the screen, then shows the completion
     * toast and hides the indicator.
     */
    private void onSaveSuccess(Responses.SaveArticleResponse response) {
        postEvent(new SavedArticle(response));
        ImagePicker.clearCache(getActivity());
        ActivityStateUtils.goBack(getActivity());

        Toast.makeText(getActivity(), R.string.article_save_complete_message, Toast.LENGTH_SHORT).show();
        LoadingIndicator.hide();
    }

    /**
     * Without auth, this fetches it and re-runs saveArticle, which comes back here with the auth
     * set; an auth failure only hides the indicator.
     */
    private void uploadAttachments(final List<Attachment> uploadingAttachments) {
        if (attachAuthResponse == null) {
            Request<Responses.AttachAuthResponse> request =
                    GlinkSdk.isKorean()
                            ? Requests.attachAuthRequest()
                            : GRequests.photoKeyRequest();
            request.execute(getActivity(), new RequestListener<Responses.AttachAuthResponse>() {
                @Override
                public void onSuccess(Responses.AttachAuthResponse response) {
                    attachAuthResponse = response;
                    saveArticle();
                }

                @Override
                public void onFailure(Responses.AttachAuthResponse response, VolleyError error) {
                    LoadingIndicator.hide();
                }
            });
            return;
        }

        // Each batch starts a fresh list; its emptying in onAttachmentUploaded is what resumes the
        // save.
        uploadRequests = new ArrayList<>();

        if (GlinkSdk.isNotKorean()) {
            // Clears queued videos from any earlier batch before new ones are registered.
            VideoUploader.clear();
        }

        for (final Attachment attachment : uploadingAttachments) {
            if (attachment instanceof ImageAttachment) {
                final ImageAttachment imageAttachment = (ImageAttachment) attachment;
                final String filePath = FileUtils.getFilePath(getActivity(), imageAttachment.uri);
                // An unresolvable path is recorded as failed and skipped; saveArticle leaves it
                // out of later passes.
                if (TextUtils.isEmpty(filePath)) {
                    failedAttachments.add(attachment);
                    continue;
                }
                final File upload = new File(filePath);
                if (GlinkSdk.isKorean()) {
                    final Request<Responses.AttachImageResponse> attachImageRequest =
                            Requests.attachImageRequest(attachAuthResponse, upload);
                    attachImageRequest.execute(getActivity(), new RequestListener<Responses.AttachImageResponse>() {
                        @Override
                        public void onSuccess(Responses.AttachImageResponse response) {
                            onAttachmentUploaded(imageAttachment, attachImageRequest, response, null);
                        }

                        @Override
                        public void onFailure(Responses.AttachImageResponse response, VolleyError error) {
                            onAttachmentUploaded(imageAttachment, attachImageRequest, response, error);
                        }
                    });
                    // The request is tracked after it is started; its completion removes it from
                    // the list.
                    uploadRequests.add(attachImageRequest);

                } else {
                    final Request<GResponses.AttachImageResponse> attachImageRequest =
                            GRequests.attachImageRequest(attachAuthResponse, upload);
                    attachImageRequest.execute(getActivity(), new RequestListener<GResponses.AttachImageResponse>() {
                        @Override
                        public void onSuccess(GResponses.AttachImageResponse response) {
                            onAttachmentUploaded(imageAttachment, attachImageRequest, response, null);
                        }

                        @Override
                        public void onFailure(GResponses.AttachImageResponse response, VolleyError error) {
                            onAttachmentUploaded(imageAttachment, attachImageRequest, response, error);
                        }
                    });
                    uploadRequests.add(attachImageRequest);
                }

            } else if (attachment instanceof VideoAttachment) {
                final VideoAttachment videoAttachment = (VideoAttachment) attachment;
                final String filePath = FileUtils.getFilePath(getActivity(), videoAttachment.uri);
                if (TextUtils.isEmpty(filePath)) {
                    failedAttachments.add(attachment);
                    continue;
                }

                final File upload = new File(filePath);
                if (GlinkSdk.isKorean()) {
                    final Request<Responses.AttachMovieResponse> attachMovieRequest =
                            Requests.attachMovieRequest(attachAuthResponse, upload);
                    attachMovieRequest.execute(getActivity(), new RequestListener<Responses.AttachMovieResponse>() {
                        @Override
                        public void onSuccess(Responses.AttachMovieResponse response) {
                            onAttachmentUploaded(videoAttachment, attachMovieRequest, response, null);
                        }

                        @Override
                        public void onFailure(Responses.AttachMovieResponse response, VolleyError error) {
                            onAttachmentUploaded(videoAttachment, attachMovieRequest, response, error);
                        }
                    });
                    uploadRequests.add(attachMovieRequest);
                } else {
                    // Non-Korean videos first request an upload key, then upload with that key;
                    // completion, progress and errors come through the callback set below.
                    final VideoUploader videoUploader = VideoUploader.getInstance();
                    final Request<VideoUploadRequests.UploadKeyResponse> uploadKeyRequest = videoUploader.requestUploadKey(getActivity(), upload, new RequestListener<VideoUploadRequests.UploadKeyResponse>() {
                        @Override
                        public void onSuccess(VideoUploadRequests.UploadKeyResponse response) {
                            super.onSuccess(response);
                            videoUploader.upload(getActivity(), response.key);
                        }

                        @Override
                        public void onFailure(VideoUploadRequests.UploadKeyResponse response, VolleyError error) {
                            onAttachmentUploaded(videoAttachment, null, response, error);
                        }
                    });

                    // A missing key request counts as a failure: onAttachmentUploaded with a fresh
                    // VolleyError leads to onUploadFailed, and the method returns before starting
                    // the uploader.
                    if (uploadKeyRequest == null) {
                        onAttachmentUploaded(videoAttachment, null, null, new VolleyError());
                        return;
                    }

                    // The callback is set on the video just registered by requestUploadKey, so each
                    // video's completion is reported against its own attachment.
                    videoUploader.setCallback(new VideoUploader.UploadCallback() {
                        @Override
                        public void onUploadComplete(Response response, Request request) {
                            onAttachmentUploaded(videoAttachment, uploadKeyRequest, response, null);
                        }

                        @Override
                        public void onProgress(int uploadedChunks, int chunkCount) {
                            // Skips progress when the article has no attachment entries, which
                            // also keeps the divisor from being zero.
                            if (article == null || (article.getContents().size() - 1) <= 0) {
                                return;
                            }
                            // Integer division. Example: contents of size 3 (2 attachments) and
                            // chunkCount 5 give 100/2/5 = 10 per call.
                            LoadingIndicator.addProgress(100 / (article.getContents().size() - 1) / chunkCount);
                        }

                        @Override
                        public void onUploadError(Response response, VolleyError error, Request request) {
                            onAttachmentUploaded(videoAttachment, uploadKeyRequest, response, error);
                        }
                    });
                    uploadRequests.add(uploadKeyRequest);
                }
            }
        }
        // Starts the uploader only after every video of the batch is registered.
        if (GlinkSdk.isNotKorean()) {
            VideoUploader.start(getActivity());
        }
        // With no file to upload, the save goes on without those attachments, as after the last
        // upload.
        if (uploadRequests.isEmpty()) {
            // Setting the list to null first keeps a late completion from triggering a second
            // save.
            uploadRequests = null;
            saveArticle();
        }
    }

    /**
     * Success needs no VolleyError and no error in the response. Each success adds 100 /
     * attachment count to the progress, 25 each with 4 attachments, except non-Korean videos,
     * which report through onProgress.
     */
    private void onAttachmentUploaded(Attachment attachment, Request<? extends Response> request, Response response, VolleyError error) {
        boolean uploadSuccess = error == null && response.getError() == null;
        if (uploadSuccess) {
            attachment.setUploadResult(response);

            if (article != null && (article.getContents().size() - 1) > 0
                    && (!GlinkSdk.isNotKorean() || !(attachment instanceof VideoAttachment))) {
                LoadingIndicator.addProgress(100 / (article.getContents().size() - 1));
            }

            // A null list means the batch was cancelled after a failure, so late successes record
            // their result but do not start a save.
            if (uploadRequests != null) {
                uploadRequests.remove(request);
                if (uploadRequests.isEmpty()) {
                    uploadRequests = null;
                    saveArticle();
                }
            }
        } else {
            onUploadFailed(response, error);
        }
    }

    /**
     * A network error offers a retry that re-runs saveArticle; a server error shows its message,
     * with one known message replaced by a local string. Both paths then drop the auth, cancel the
     * batch and hide the indicator.
     */
    private void onUploadFailed(Response response, VolleyError error) {
        if (error != null) {
            DialogHelper.showConfirm(getFragmentManager(), getString(R.string.article_save_fail_message),
                    getString(R.string.retry),
                    getString(R.string.cancel),
                    new DialogHelper.ConfirmDialogListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog, int which) {
                            saveArticle();
                        }
                    });
        } else if (response.getError() != null) {
            String errorMessage = response.getError().errorMessage;
            if (TextUtils.equals(errorMessage, "illegal type of image file.")) {
                errorMessage = getString(R.string.image_upload_fail_message);
            }
            DialogHelper.showAlert(getFragmentManager(), errorMessage);
        }
        // The next pass must fetch fresh upload authorisation.
        attachAuthResponse = null;
        cancelUploads();
        if (GlinkSdk.isNotKorean()) {
            VideoUploader.clear();
        }
        LoadingIndicator.hide();
    }

    /**
     * Cancels every tracked request and drops the list, so completions arriving after this do not
     * call saveArticle.
     */
    private void cancelUploads() {
        if (uploadRequests != null) {
            for (Request<? extends Response> request : uploadRequests) {
                request.cancel();
            }
            uploadRequests = null;
        }
    }

    /**
     * Requests storage permission first when it is missing; onRequestPermissionsResult calls
     * pickImage again once it is granted.
     */
    private void pickImage() {
        if (pickerOpen) {
            return;
        }

        if (!PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
            PermissionHelper.requestPermissions(this, REQUEST_IMAGE_PERMISSION, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        // The picker is launched only if some app can handle the intent; otherwise the user sees
        // an alert and pickerOpen stays false.
        if (CafeAppUtils.canResolveIntent(getActivity(), intent)) {
            pickerOpen = true;
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            DialogHelper.showAlert(getFragmentManager(), getString(R.string.attachment_add_fail_message));
        }
    }

    private void pickVideo() {
        if (pickerOpen) {
            return;
        }

        if (!PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
            PermissionHelper.requestPermissions(this, REQUEST_VIDEO_PERMISSION, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        // Asks the picker for local videos only, since the file must later be read from a path.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        if (CafeAppUtils.canResolveIntent(getActivity(), intent)) {
            pickerOpen = true;
            startActivityForResult(intent, REQUEST_PICK_VIDEO);
        } else {
            DialogHelper.showAlert(getFragmentManager(), getString(R.string.attachment_add_fail_message));
        }
    }

    public WritingArticle getArticle() {
        return article;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant re-runs the matching picker; a denial shows a toast telling the user to allow
        // the permission.
        switch (requestCode) {
            case REQUEST_IMAGE_PERMISSION:
                if (PermissionHelper.isAllGranted(grantResults)) {
                    pickImage();
                } else {
                    Toast.makeText(getActivity(), R.string.image_permission_setting_message, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_VIDEO_PERMISSION:
                if (PermissionHelper.isAllGranted(grantResults)) {
                    pickVideo();
                } else {
                    Toast.makeText(getActivity(), R.string.movie_permission_setting_message, Toast.LENGTH_LONG).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, including cancellation, so the pickers work again.
        pickerOpen = false;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE) {
                Uri imageUri = data.getData();
                // The picked image is compressed before it is added, and the attachment keeps the
                // compressed uri; the list then scrolls to its last row.
                ImagePicker.compressImage(getActivity(), imageUri, new ImagePicker.PickCallback() {
                    @Override
                    public void onImageReady(Uri compressedFile) {
                        final ImageAttachment imageAttachment = new ImageAttachment(compressedFile);
                        article.addAttachment(imageAttachment);
                        adapter.notifyDataSetChanged();
                        getListView().setSelection(getListView().getCount() - 1);
                    }
                });

            } else if (requestCode == REQUEST_PICK_VIDEO) {
                Uri videoUri = data.getData();
                long fileSize = FileUtils.getFileSize(getActivity(), videoUri);
                // Strict comparison: a video of exactly 209,715,200 bytes is rejected and the size
                // alert goes through runWhenResumed.
                if (fileSize < MAX_VIDEO_SIZE_BYTES) {
                    VideoAttachment videoAttachment = new VideoAttachment(videoUri);
                    article.addAttachment(videoAttachment);
                    adapter.notifyDataSetChanged();
                    getListView().setSelection(getListView().getCount() - 1);
                } else {
                    runWhenResumed(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showAlert(getFragmentManager(), getString(R.string.movie_over_limit_size_message));
                        }
                    });
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the navigation bar both for the fixed portrait view and as the first list row; cancel
     * closes with confirmation and save starts saveArticle.
     */
    private View createNavigationView(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_write_navigation, parent, false);
        }
        // Horizontal padding is 11 dp; the top padding uses dpToPxAdaptive with 24 and 18 dp.
        view.setPadding(LayoutUtils.dpToPx(11.0F), LayoutUtils.dpToPxAdaptive(24.0F, 18.0F), LayoutUtils.dpToPx(11.0F), 0);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWriter(true);
            }
        });
        final View saveButton = view.findViewById(R.id.save);
        GlinkSdk.getTheme().applyPressableBackground(saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveArticle();
            }
        });

        return view;
    }
}

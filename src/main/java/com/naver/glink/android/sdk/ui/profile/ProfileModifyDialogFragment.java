/*
 * Shows a modal dialog where a signed-in member edits their nickname and profile image, or logs
 * out. Each nickname edit goes to a NicknameChecker, whose callbacks color the rule text and
 * enable or disable the confirm button. Confirm sends the nickname, imageKey and updateOption to
 * NicknameChecker.updateMember. A new photo goes from the gallery through ImagePicker, a crop
 * dialog, an attach-token fetch and an upload, and ends as imageKey with option "U"; deleting sets
 * option "D". Choices from the image menu arrive as Otto bus events, and the caller's
 * ResultCallback gets the member and the confirmed flag on dismiss.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.ItemsDialogFragment;
import com.naver.glink.android.sdk.ui.base.LoadingIndicator;
import com.naver.glink.android.sdk.ui.profile.image.ProfileImageEditDialog;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.ImagePicker;
import com.naver.glink.android.sdk.ui.write.PermissionHelper;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.util.DebouncedClickListener;
import com.naver.glink.android.sdk.util.FileUtils;
import com.naver.glink.android.sdk.util.SpannableBuilder;
import com.naver.glink.android.sdk.util.TextWatcherWrapper;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

public class ProfileModifyDialogFragment extends DialogFragment {

    /**
     * Request code passed to startActivityForResult when opening the gallery, and matched in
     * onActivityResult to pick out that result.
     */
    public static final int PICK_IMAGE_REQUEST_CODE = 8864;
    /**
     * Request code used when asking for read access to external storage before the gallery can be
     * opened.
     */
    private static final int PERMISSION_REQUEST_CODE = 502;

    /**
     * Menu labels for the image chooser, replaced with localized strings in onCreateView.
     * onItemClicked compares the clicked item against these same entries, so the labels shown and
     * the labels matched come from one place.
     */
    private static String[] imageOptions = new String[]{"photo", "delete"};
    /**
     * Server image path after a successful upload (option "U"), otherwise the empty string; sent
     * with updateMember on confirm.
     */
    private String imageKey;
    /**
     * One of the UPDATE_OPTION codes; setImageState always changes it together with imageKey.
     */
    private String updateOption;

    private Responses.MemberResponse member;
    private EditText nicknameInput;
    private View deleteNicknameButton;
    private View confirmButton;
    private View closeButton;
    private View logoutButton;
    private View rootView;
    private ImageView profileImage;
    /**
     * Set when confirm is pressed, whether or not the update succeeds, and reported to
     * resultCallback on dismiss; reset to false in onCreateView.
     */
    private boolean confirmed;
    private ResultCallback resultCallback;
    private TextView validCheckText;
    /**
     * True once an image has been uploaded or deleted; every checkNickname call passes its
     * negation as the second argument.
     */
    private boolean imageChanged;
    /**
     * Validity from the last nickname check that carried a server response; the image paths reuse
     * it to enable confirm without a new check.
     */
    private boolean nicknameAvailable;

    private NicknameChecker nicknameValidator;
    /**
     * Upload token, null until the first successful fetch and then reused for later uploads while
     * this fragment lives.
     */
    private Responses.AttachAuthResponse attachAuth;

    /**
     * Maps the three image outcomes to the one-letter codes sent in the member update.
     */
    enum UPDATE_OPTION {
        CHANGE_IMAGE("U"),
        DELETE_IMAGE("D"),
        UNCHAGE_IMAGE("N");

        String code;

        UPDATE_OPTION(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Called from onDismiss. member carries the new nickname if a save succeeded, and confirmed
     * tells whether confirm was pressed.
     */
    public interface ResultCallback {
        void onResult(Responses.MemberResponse member, boolean confirmed);
    }

    /**
     * Member and callback go into fields, not into the arguments bundle. A fragment the system
     * recreates therefore has a null member, which onCreateDialog and onStart check for.
     */
    public static ProfileModifyDialogFragment newInstance(Responses.MemberResponse member,
                                                          ResultCallback resultCallback) {

        Bundle args = new Bundle();

        ProfileModifyDialogFragment fragment = new ProfileModifyDialogFragment();
        fragment.setArguments(args);
        fragment.member = member;
        fragment.resultCallback = resultCallback;

        return fragment;
    }

    public ProfileModifyDialogFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering only while resumed means onItemClicked receives chooser events only while
        // the dialog is in the foreground.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getBus().unregister(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (member == null) {
            // A dialog the system restored has no member; it is shown as no dialog and closed, and
            // onStart skips it.
            setShowsDialog(false);
            dismissAllowingStateLoss(); // Under no member information, close dialog
            return null;
        }
        // The layout is inflated here, not in onCreateView, so it can be handed to the AlertDialog
        // builder; onCreateView later wires up this same rootView.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        rootView = getActivity().getLayoutInflater()
            .inflate(R.layout.fragment_profile_modify, null);
        builder.setTitle(null);
        builder.setView(rootView);

        return builder.create();
    }

    @Override
    public void onStart() {
        if (member == null) {
            super.onStart();
            return;
        }
        // Clears the window background so only the background drawn by the layout shows.
        getDialog().getWindow()
            .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Width is a share of the screen width. On a 1080 px screen that is 594 px when
                // GlinkSdk.isActive() and 918 px otherwise; the height keeps the window's current
                // value.
                Display display =
                    getActivity().getWindowManager()
                        .getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                WindowManager.LayoutParams params = getDialog().getWindow()
                    .getAttributes();
                double width;
                if (GlinkSdk.isActive()) {
                    width = size.x * 0.55; // Width
                } else {
                    width = size.x * 0.85; // Width
                }
                getDialog().getWindow()
                    .setLayout((int) width, params.height); // Height
                getDialog().setCanceledOnTouchOutside(false);

                // Checks the starting nickname once the dialog is visible, so the rule text and
                // confirm button match it before any edit. The third argument is false here and
                // true from the text watcher.
                nicknameValidator.checkNickname(member.nickname, !imageChanged, false, member, getActivity());
            }
        });

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The validator must exist before the text watcher below and the onShow check in onStart
        // use it.
        createValidator();

        // Reset each time the view is created: confirm not yet pressed, nickname treated as valid,
        // image option "N" with an empty key.
        confirmed = false;
        nicknameAvailable = true;
        setImageState(null, UPDATE_OPTION.UNCHAGE_IMAGE.getCode());
        // rootView is null when onCreateDialog took the no-member path, and then no view is wired
        // up.
        if (rootView != null) {
            validCheckText = (TextView) rootView.findViewById(R.id.valid_check_text);
            validCheckText.setText(NicknameChecker.getNicknameRule(getActivity()));
            nicknameInput = (EditText) rootView.findViewById(R.id.nickname);
            nicknameInput.setText(member.nickname);
            // Moves the cursor to the end of the starting nickname; skipped for a null nickname.
            if (member.nickname != null) {
                nicknameInput.setSelection(nicknameInput.getText().length());
            }
            // The filters are set after the starting text is in place, so they act on the user's
            // later input.
            nicknameInput.setFilters(NicknameChecker.createNicknameFilters());
            nicknameInput.addTextChangedListener(new TextWatcherWrapper() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit starts a new check; onCheckStart disables confirm until the result
                    // arrives.
                    nicknameValidator.checkNickname(s.toString(), !imageChanged, true, member, getActivity());
                }
            });
            nicknameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(getActivity());
                    }

                }
            });

            deleteNicknameButton = rootView.findViewById(R.id.nickname_deletion);
            deleteNicknameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the field also fires the text watcher. With nicknameAvailable
                    // false, a later image upload or deletion leaves confirm disabled until a
                    // check reports a valid name.
                    nicknameInput.setText(null);
                    nicknameAvailable = false;
                }
            });

            closeButton = rootView.findViewById(R.id.btn_close_modify);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            confirmButton = rootView.findViewById(R.id.btn_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the current text with the image state. Success comes back through
                    // onMemberUpdated, which closes the dialog; failure through
                    // onMemberUpdateFailed, which leaves it open.
                    nicknameValidator.updateMember(nicknameInput.getText().toString(), member, imageKey, updateOption, getActivity());
                    hideKeyboard(getActivity());
                    confirmed = true;
                }
            });
            GlinkSdk.getTheme().applyPressableBackground(confirmButton);

            logoutButton = rootView.findViewById(R.id.btn_logout);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });

            profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
            // The avatar is sized to 70 by 70 and loaded with Glide. The placeholder shows until
            // the image arrives, and the custom target draws the bitmap as a circle.
            GlinkSdk.getState().setViewSize(profileImage, 70, 70);
            Glide.with(getActivity())
                .load(member.profileImage)
                .asBitmap()
                .placeholder(R.drawable.gl_img_personal_profile_none)
                .centerCrop()
                .into(new BitmapImageViewTarget(profileImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The load can finish after the fragment has detached, when getActivity()
                        // is null and its resources cannot be reached.
                        if (getActivity() == null) {
                            return;
                        }
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        setDrawable(circularBitmapDrawable);
                    }
                });
            profileImage.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    showProfileOptions();
                }
            });
            // Replaces the menu labels with localized strings before the menu can be opened.
            imageOptions[0] = getString(R.string.photo_album);
            imageOptions[1] = getString(R.string.delete);
        }

        // Fragment's default returns null here, so the dialog shows only the view given to the
        // builder in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds the checker whose callbacks turn validation and update results into changes on this
     * dialog's views.
     */
    private void createValidator() {
        nicknameValidator = new NicknameChecker(new NicknameChecker.NicknameCallback() {

            @Override
            public void onCheckStart() {
                confirmButton.setEnabled(false);
            }

            @Override
            public void onNicknameChecked(Responses.AvailableResponse nicknameResponse, String message, boolean valid, int color) {
                SpannableBuilder coloredMessage = new SpannableBuilder();
                coloredMessage.appendColored(message, ContextCompat.getColor(getActivity(), color));
                validCheckText.setText(coloredMessage.build());
                // A result with a null response still changes the message and the button, but
                // leaves nicknameAvailable as it was.
                if (nicknameResponse != null) {
                    nicknameAvailable = valid;
                }
                confirmButton.setEnabled(valid);
            }

            @Override
            public void onMemberUpdated(Response response) {
                // Updates the shared member object in place, so resultCallback sees the saved
                // nickname. It then rechecks, shows a toast and closes with state loss allowed.
                member.nickname = nicknameInput.getText().toString();
                nicknameValidator.checkNickname(member.nickname, !imageChanged, false, member, getActivity());
                Toast.makeText(getActivity(), getString(R.string.modify_complete_message), Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }

            @Override
            public void onMemberUpdateFailed(Response response, VolleyError error) {
                // Shows the error message from the server's response in an alert; the dialog stays
                // open so the user can retry.
                DialogHelper.showAlert(getFragmentManager(), response.getError().errorMessage);
            }
        });
    }

    private void logout() {
        // Nothing happens until the user accepts the confirmation. Then the member is logged out,
        // the home tab is selected, a toast is shown and this dialog closes.
        DialogHelper.showConfirm(getFragmentManager(), getString(R.string.logout_confirm_message),
            new DialogHelper.ConfirmDialogListener() {

                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    LoginManager.logout(getActivity());
                    hideKeyboard(getActivity());
                    TabNavigator.selectTab(Tab.Type.HOME);
                    Toast.makeText(getActivity(), getString(R.string.logout_complete_message),
                        Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the inflated layout together with the fragment's view.
        rootView = null;
    }

    @Override
    public void dismiss() {
        // Hides the soft keyboard while the view still exists, before the dialog is torn down.
        hideKeyboard(getActivity());
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports back whenever the dialog is dismissed, including the close button and logout,
        // where confirmed stays false.
        if (resultCallback != null) {
            resultCallback.onResult(member, confirmed);
        }
        // Clears ImagePicker's cache for this activity before the dismiss completes.
        ImagePicker.clearCache(getActivity());
        super.onDismiss(dialog);
    }

    private void showProfileOptions() {
        // Copies the labels into a list for the chooser. The pick returns as an ItemClickedEvent
        // tagged "PROFILE_DIALOG_TAG".
        ArrayList<String> options = new ArrayList<>();
        for (String option : imageOptions) {
            options.add(option);
        }

        ItemsDialogFragment f = ItemsDialogFragment.newInstance(getString(R.string.profile_string), options);
        f.show(getFragmentManager(), "PROFILE_DIALOG_TAG");
    }

    @Subscribe
    public void onItemClicked(ItemsDialogFragment.ItemClickedEvent event) {
        // The tag filters out events from other item dialogs posted on the same bus.
        if (TextUtils.equals(event.tag, "PROFILE_DIALOG_TAG")) {
            if (imageOptions[0].equals(event.item)) {
                pickImageFromGallery();
            } else if (imageOptions[1].equals(event.item)) {
                // Deleting marks the image as changed and enables confirm from the last nickname
                // result. It records option "D" with an empty key and shows the default avatar as
                // a circle.
                imageChanged = true;
                confirmButton.setEnabled(nicknameAvailable);
                setImageState(null, UPDATE_OPTION.DELETE_IMAGE.getCode());
                Glide.with(getActivity())
                    .load(R.drawable.gl_img_personal_profile_none)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(profileImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (getActivity() == null) {
                                return;
                            }
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            setDrawable(circularBitmapDrawable);
                        }
                    });
            }
        }
    }

    private void pickImageFromGallery() {
        // Without storage read permission this only requests it and returns, without opening the
        // gallery.
        if (!PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
            PermissionHelper.requestPermissions(this, PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            return;
        }

        // Opens the picker on external image content; the chosen item comes back through
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
    }

    public void hideKeyboard(Activity activity) {
        // Does nothing until onCreateView has set nicknameInput.
        if (nicknameInput == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
        nicknameInput.clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with this request code goes on to loading; a cancelled pick is
        // ignored. All results still reach super.
        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                onImageUriPicked(data.getData());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onImageUriPicked(final Uri uri) {
        // ImagePicker loads the chosen URI; the returned URI is turned into a file path for the
        // crop dialog.
        ImagePicker.loadImage(getActivity(), uri, new ImagePicker.PickCallback() {
            @Override
            public void onPicked(Uri imageUri) {
                showImageCrop(getActivity(), FileUtils.getFilePath(getActivity(), imageUri));
            }
        }, 100, false);
    }

    private void showImageCrop(final Activity activity,
                               final String imagePath) {
        // Returns when there is no activity, or when a crop dialog tagged "imagecrop" is already
        // added, so two crop dialogs never stack.
        if(activity == null) {
            return;
        }

        if (activity.getFragmentManager().findFragmentByTag("imagecrop") != null) {
            return;
        }
        // The fragment transaction is run on the UI thread, whichever thread the picker callback
        // uses.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProfileImageEditDialog profileImageEditDialog =
                        ProfileImageEditDialog.newInstance(imagePath, new ProfileImageEditDialog.ImageEditCallback() {
                            @Override
                            public void onImageSaved(String imagePath) {
                                // A saved crop goes on to the token fetch and upload; a cancelled
                                // crop leaves the image state as it was.
                                ensureAttachAuthAndUpload(imagePath);
                            }

                            @Override
                            public void onImageCancelled() {
                            }
                        });

                // commitAllowingStateLoss lets the add go through even after the activity has
                // saved its state.
                activity.getFragmentManager()
                        .beginTransaction()
                        .add(profileImageEditDialog, "imagecrop")
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * The attach token is fetched once and cached for later uploads. Korean mode and global mode
     * use different request types. The loading indicator is hidden in uploadImage's onFinally, or
     * here when fetching the token fails.
     */
    private void ensureAttachAuthAndUpload(final String profileImagePath) {
        // The indicator shown here is hidden by whichever request finishes last: the token fetch
        // on failure, or the upload in onFinally.
        LoadingIndicator.show(getActivity(), null);

        if (attachAuth == null) {
            (GlinkSdk.isKorean() ? Requests.attachAuthRequest() : GRequests.photoKeyRequest())
                .execute(getActivity(), new RequestListener<Responses.AttachAuthResponse>() {
                    @Override
                    public void onSuccess(Responses.AttachAuthResponse response) {
                        attachAuth = response;
                        uploadImage(profileImagePath);
                    }

                    @Override
                    public void onFailure(Responses.AttachAuthResponse response,
                                          VolleyError error) {
                        LoadingIndicator.hide();
                        DialogHelper.showAlert(getFragmentManager(), getResources()
                            .getString(R.string.network_error));
                    }
                });

        } else {
            uploadImage(profileImagePath);
        }
    }

    private void uploadImage(final String profileImagePath) {
        File file = new File(profileImagePath);

        if (file == null) {
            DialogHelper.showAlert(getFragmentManager(), getResources().getString(R.string.unable_load_images));
            return;
        }

        // Korean mode uploads with Requests and reads imagePath from the response; global mode
        // uses GRequests and reads url. Both alert on failure and hide the loading indicator in
        // onFinally.
        if (GlinkSdk.isKorean()) {
            Requests.attachImageRequest(attachAuth, file)
                    .execute(getActivity(), new RequestListener<Responses.AttachImageResponse>() {
                        @Override
                        public void onSuccess(Responses.AttachImageResponse response) {
                            showProfileImage(profileImagePath, response.imagePath);
                        }

                        @Override
                        public void onFailure(Responses.AttachImageResponse response,
                                              VolleyError error) {
                            DialogHelper.showAlert(getFragmentManager(), getResources()
                                    .getString(R.string.image_upload_fail_message));
                        }

                        @Override
                        public void onFinally(Responses.AttachImageResponse response,
                                              VolleyError error) {
                            LoadingIndicator.hide();
                        }
                    });
        } else {
            GRequests.attachImageRequest(attachAuth, file).execute(getActivity(), new RequestListener<GResponses.AttachImageResponse>() {
                @Override
                public void onSuccess(GResponses.AttachImageResponse response) {
                    showProfileImage(profileImagePath, response.url);
                }

                @Override
                public void onFailure(GResponses.AttachImageResponse response, VolleyError error) {
                    DialogHelper.showAlert(getFragmentManager(), getResources()
                        .getString(R.string.image_upload_fail_message));
                }

                @Override
                public void onFinally(GResponses.AttachImageResponse response, VolleyError error) {
                    LoadingIndicator.hide();
                }
            });
        }
    }

    private void showProfileImage(final String profileImagePath, String imagePath) {
        // The preview loads the local cropped file, while the server path from the upload becomes
        // imageKey. A later confirm sends the uploaded image, not the local path.
        Glide.with(getActivity())
            .load(profileImagePath)
            .asBitmap()
            .placeholder(R.drawable.gl_img_personal_profile_none)
            .centerCrop()
            .into(new BitmapImageViewTarget(profileImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    if (getActivity() == null) {
                        return;
                    }
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    setDrawable(circularBitmapDrawable);
                }
            });
        imageChanged = true;
        // Confirm follows the last nickname result, so an invalid nickname keeps it disabled even
        // after a new image.
        confirmButton.setEnabled(nicknameAvailable);
        setImageState(imagePath, UPDATE_OPTION.CHANGE_IMAGE.getCode());
    }

    /**
     * "U" stores the given path as imageKey, while "D" and "N" set it to the empty string. Any
     * other code falls back to "N": setImageState("x", "Z") leaves updateOption "N" and imageKey
     * "".
     */
    private void setImageState(String imagePath, String option) {
        updateOption = option;
        if (UPDATE_OPTION.CHANGE_IMAGE.getCode()
            .equals(option)) {
            imageKey = imagePath;
        } else if (UPDATE_OPTION.DELETE_IMAGE.getCode()
            .equals(option)) {
            imageKey = "";
        } else if (UPDATE_OPTION.UNCHAGE_IMAGE.getCode()
            .equals(option)) {
            imageKey = "";
        } else {
            imageKey = "";
            updateOption = UPDATE_OPTION.UNCHAGE_IMAGE.getCode();
        }
    }

}

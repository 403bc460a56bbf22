/*
 * Shows a full-screen dialog that loads an image from a path, lets the user crop and rotate it in
 * an ImageEditView, and writes the edited bitmap back to that same path. newInstance puts the path
 * and callback into plain fields, and onViewCreated wires the buttons. On a fresh start,
 * onViewCreated waits for the first layout pass, then sets the crop aspect and loads the bitmap,
 * and after a delay it switches into crop mode. Saving takes the merged bitmap on the UI thread,
 * writes it in SaveImageTask's background step, then hands the path to the callback and dismisses.
 */
package com.naver.glink.android.sdk.ui.profile.image;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.DebouncedClickListener;

import java.io.File;

public class ProfileImageEditDialog extends DialogFragment {

    private ImageEditView imageEditView;
    private View layoutImageEdit, layoutBg;
    private View setCropButton, doCropButton, cancelCropButton, saveButton, closeButton, rotateButton;
    /**
     * Copied from imageType in onViewCreated and applied to the crop rectangle only once the view
     * has been laid out.
     */
    private int aspectX, aspectY;
    private String imagePath;
    private ImageEditView.ImageType imageType;
    private ImageEditCallback callback;

    /**
     * The arguments Bundle stays empty. imagePath and callback live only in fields, so an instance
     * the framework recreates has a null imagePath, and onCreateDialog then dismisses it.
     */
    public static ProfileImageEditDialog newInstance(String imagePath, ImageEditCallback callback) {
        Bundle bundle = new Bundle();
        ProfileImageEditDialog f = new ProfileImageEditDialog();
        f.setArguments(bundle);
        f.imagePath = imagePath;
        f.callback = callback;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested here because it must be set before any content view is
        // attached to the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Without a path there is nothing to edit, so the dialog is dropped at once. Returning
        // null is why onStart checks getDialog() before touching the window.
        if (imagePath == null) {
            dismissAllowingStateLoss();
            return null;
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        // Stretches the window to MATCH_PARENT in both directions and adds the fullscreen flag, so
        // the editor covers the whole screen.
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.viewer_bg);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_edit, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The crop shape, and with it the aspect ratio, comes from ImageEditView.roundType and not
        // from any argument.
        imageType = ImageEditView.ImageType.findImageType(ImageEditView.roundType);
        aspectX = imageType.getAspectX();
        aspectY = imageType.getAspectY();

        layoutBg = view.findViewById(R.id.layoutBg);
        layoutImageEdit = view.findViewById(R.id.layoutImageEdit);
        imageEditView = (ImageEditView) view.findViewById(R.id.imgDrawingPicture);
        imageEditView.setType(imageType);
        // The background stays hidden until loadImage's delayed runnable shows it, after the
        // bitmap is in place.
        layoutBg.setVisibility(View.INVISIBLE);

        setCropButton = view.findViewById(R.id.tvSetCrop);
        doCropButton = view.findViewById(R.id.tvDoCrop);
        cancelCropButton = view.findViewById(R.id.tvCancelCrop);
        saveButton = view.findViewById(R.id.tvSave);
        closeButton = view.findViewById(R.id.tvClose);
        rotateButton = view.findViewById(R.id.tvRotate);

        final View bottomCropMenu = view.findViewById(R.id.layoutBottomCropMenu);
        final View bottomMenu = view.findViewById(R.id.layoutBottomMenu);
        final View topMenu = view.findViewById(R.id.layoutTopMenu);

        setCropButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // If the image is below the minimum size, crop mode is refused with a toast and
                // the menus are left as they are.
                if (!imageEditView.hasMinimumSize()) {
                    Toast.makeText(getActivity(), getString(R.string.photo_upload_error), Toast.LENGTH_SHORT).show();
                } else {
                    imageEditView.setEditMode(ImageEditView.MODE_CROP);
                    bottomCropMenu.setVisibility(View.VISIBLE);
                    bottomMenu.setVisibility(View.GONE);
                    topMenu.setVisibility(View.INVISIBLE);
                }
            }
        });
        doCropButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Applies the crop, restores the normal menus and makes Save visible, then returns
                // the editor to view mode.
                imageEditView.applyCrop();
                bottomCropMenu.setVisibility(View.GONE);
                bottomMenu.setVisibility(View.VISIBLE);
                topMenu.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                imageEditView.setEditMode(ImageEditView.MODE_VIEW);
            }
        });
        cancelCropButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Crop mode is entered by itself after loading. So cancelling before any edit
                // closes the whole dialog, while cancelling after an edit only leaves crop mode
                // without applying the crop.
                if (!imageEditView.hasChanges()) {
                    ProfileImageEditDialog.this.dismiss();
                    return;
                }
                bottomCropMenu.setVisibility(View.GONE);
                bottomMenu.setVisibility(View.VISIBLE);
                topMenu.setVisibility(View.VISIBLE);
                imageEditView.setEditMode(ImageEditView.MODE_VIEW);
            }
        });
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Save only writes when there are edits. Otherwise it reports onImageCancelled
                // through cancelEdit.
                if (imageEditView.hasChanges()) {
                    saveImage();
                } else {
                    cancelEdit();
                }
            }
        });
        closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                ProfileImageEditDialog.this.dismiss();
            }
        });
        // This listener is not debounced, so each tap starts its own rotateWithAnimation.
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEditView.rotateWithAnimation();
            }
        });

        // On restore no listener is added, so the image is not reloaded by this method.
        if (savedInstanceState == null) {
            // 뷰 크기가 정해진 뒤에 크롭 비율을 설정하고 이미지를 불러온다.
            imageEditView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener is removed first, so later layout passes do not reset
                            // the crop or load the image again.
                            imageEditView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            imageEditView.setCropRectAspects(aspectX, aspectY);
                            loadImage(imagePath);
                        }
                    });
        }
    }

    private void loadImage(String imagePath) {
        // A null bitmap means the file could not be read. The user sees the upload-error toast and
        // the dialog closes without any callback.
        Bitmap bitmap = ProfileImageStore.loadBitmap(getActivity(), imagePath);
        if (bitmap == null) {
            Toast.makeText(getActivity(), getString(R.string.photo_upload_error), Toast.LENGTH_SHORT).show();
            dismiss();
        } else {
            showBitmap(bitmap);

            // The modified state is cleared only after setBitmap, so it starts cleared with the
            // loaded image in place.
            imageEditView.clearModified();
            layoutImageEdit.invalidate();
            // After 500 ms the background is revealed and a crop tap is simulated. That tap goes
            // through the same minimum-size check as a real one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutBg.setVisibility(View.VISIBLE);
                    setCropButton.performClick();
                }
            }, 500);
        }
    }

    private void showBitmap(Bitmap bitmap) {
        imageEditView.setBitmap(bitmap);
    }

    private void saveImage() {
        new SaveImageTask().execute();
    }

    /**
     * This inner class reaches into the dialog for imageEditView, imagePath and callback.
     */
    class SaveImageTask extends AsyncTask<Void, Integer, String> {
        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The merged bitmap is taken on the UI thread before the background step starts, so
            // doInBackground only writes a bitmap that is already built.
            bitmap = imageEditView.getMergedBitmap();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return saveMergedBitmap(voids);
        }

        @Override
        protected void onPostExecute(String imagePath) {
            super.onPostExecute(imagePath);
            // imagePath is null when no merged bitmap was produced, and the callback receives that
            // null. The dialog is dismissed in either case.
            if (callback != null) {
                callback.onImageSaved(imagePath);
            }
            dismiss();
        }

        protected String saveMergedBitmap(Void... params) {
            // With no bitmap nothing is written and null is returned.
            if (bitmap == null) {
                return null;
            }

            // Makes sure a "plug" folder exists in external storage. The bitmap itself is written
            // to the dialog's original imagePath, not into this folder.
            String path = Environment
                    .getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + "plug";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            String imagePath = ProfileImageEditDialog.this.imagePath;
            ProfileImageStore.saveBitmap(imagePath, bitmap);
            return imagePath;
        }
    }

    /**
     * Dismisses first and then reports onImageCancelled. The callback may be null, and in that
     * case nothing is reported.
     */
    public void cancelEdit() {
        dismiss();
        if (callback != null) {
            callback.onImageCancelled();
        }
    }

    /**
     * Does exactly what cancelEdit does, including reporting onImageCancelled.
     */
    public void finishEdit() {
        dismiss();
        if (callback != null) {
            callback.onImageCancelled();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The editor's bitmaps are recycled once the view is gone. Nothing may draw them after this
     * point.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageEditView.recycleBitmaps();
    }

    /**
     * onImageSaved receives the written path, or null if no bitmap was produced. onImageCancelled
     * follows a save with no changes, or a cancelEdit or finishEdit call.
     */
    public interface ImageEditCallback {
        void onImageSaved(String result);

        void onImageCancelled();
    }
}

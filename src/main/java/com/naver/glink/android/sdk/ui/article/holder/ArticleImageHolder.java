/*
 * Binds one image attachment in an article list row to two stacked image views, a still view and
 * an animated view, plus a play overlay and a progress bar. bind sizes both views the same, loads
 * a bitmap into the still view with Glide, and shows the play overlay once that still has loaded
 * if the attachment is a GIF. Tapping the overlay first resets the holders of the other visible
 * rows, which are found through each row view's tag. It then loads the GIF into the animated view,
 * swapping the views on success and falling back to reset on failure. Tapping either image opens
 * the slide viewer at this image's position.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ViewSize;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.ui.article.ArticleActions;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.util.LayoutUtils;

public class ArticleImageHolder {

    /**
     * Reference widths for scaling: an attachment wider than the reference fills the maximum
     * width, and a narrower one gets the same fraction of it. The 540 value is used when
     * GlinkSdk.isActive() and the 360 value otherwise.
     */
    private static final int PHONE_IMAGE_WIDTH = 360;
    private static final int TABLET_IMAGE_WIDTH = 540;

    private ProgressBar gifProgressBar;
    private ImageView imageView;
    private ImageView gifImageView;
    private ImageView gifPlayView;
    private boolean isGif;

    public ArticleImageHolder(View view) {
        imageView = (ImageView) view.findViewById(R.id.image_view);
        gifImageView = (ImageView) view.findViewById(R.id.gif_image_view);
        gifPlayView = (ImageView) view.findViewById(R.id.gif_play);
        gifProgressBar = (ProgressBar) view.findViewById(R.id.gif_progress_bar);
    }

    /**
     * Uses the SDK's content width when it is active, otherwise five button widths.
     */
    private int getMaxImageWidth() {
        return GlinkSdk.isActive() ? GlinkSdk.getState().contentWidth : (GlinkSdk.getState().buttonWidth * 5);
    }

    private Pair<Integer, Integer> calculateImageSize(ImageAttachment image) {
        int defaultImageWidth = GlinkSdk.isActive() ? TABLET_IMAGE_WIDTH : PHONE_IMAGE_WIDTH;
        // Removes 22dp of padding from each side of the maximum width.
        int maxWidth = getMaxImageWidth() - LayoutUtils.dpToPx(22) * 2;
        // 원본 폭이 기준 폭보다 크면 최대 폭에 맞추고, 아니면 기준 폭 대비 비율로 줄인다.
        int targetWidth = (image.getWidth() > defaultImageWidth) ? maxWidth : (maxWidth * image.getWidth()) / defaultImageWidth;
        // Example with the 360 reference and a padded max width of 300px: a 180x120 image gets
        // 300*180/360 = 150 wide and 150*120/180 = 100 high. An 800x400 image gets 300 wide and
        // 150 high. Integer division truncates, and the pair still passes through
        // ViewSize.clampSize before use.
        int targetHeight = targetWidth * image.getHeight() / image.getWidth();
        return ViewSize.clampSize(targetWidth, targetHeight);
    }

    /**
     * 이미지 또는 움짤이미지를 렌더링한다.
     */
    public void bind(final ArticleFragment fragment, final ImageAttachment image, final GResponses.ArticleResponse article) {
        // With no fragment nothing is changed, so the row keeps whatever the previous bind showed.
        if (fragment == null) {
            return;
        }
        // Zero or negative dimensions skip the whole bind, which also keeps calculateImageSize
        // from dividing by a zero width.
        if (image.getWidth() <= 0 || image.getHeight() <= 0) {
            return;
        }

        // Kept on the holder so the ready listener and a later reset know whether the play overlay
        // belongs on the still.
        isGif = image.isGif();

        // 뷰의 크기를 조절한다.
        Pair<Integer, Integer> imageSize = calculateImageSize(image);
        final int width = imageSize.first;
        final int height = imageSize.second;
        setViewSize(imageView, width, height);
        // Both views get the same size, so swapping the still for the GIF does not change the
        // row's height.
        setViewSize(gifImageView, width, height);

        // Hidden until the still bitmap is ready; handleReady shows it only for GIFs.
        gifPlayView.setVisibility(View.GONE);
        gifPlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onAttachmentClick();
                loadGif(fragment, image, width, height);
            }
        });

        // 정적 이미지뷰에 이미지를 로드한다.
        String url = image.getImageUri().toString();
        // The tag holds a URL only while its request is in flight, so a rebind with the same URL
        // does not start a duplicate load. Both listener callbacks clear the tag, so a later bind
        // with the same URL loads again.
        if (!TextUtils.equals(url, (String) imageView.getTag(R.id.glide_image_url_tag))) {
            imageView.setTag(R.id.glide_image_url_tag, url);
            Glide.with(fragment.getActivity())
                    .load(url)
                    .asBitmap()
                    .override(width, height)
                    .dontAnimate()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            return handleFailure(e, model, target, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return handleReady(resource, model, target, isFromMemoryCache, isFirstResource);
                        }

                        private boolean handleReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            imageView.setTag(R.id.glide_image_url_tag, null);
                            gifPlayView.setVisibility(isGif ? View.VISIBLE : View.GONE);
                            // Returning false lets Glide still put the bitmap into the view
                            // itself.
                            return false;
                        }

                        private boolean handleFailure(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            imageView.setTag(R.id.glide_image_url_tag, null);
                            return false;
                        }
                    })
                    .into(imageView);
        }

        // The still view is always left visible after bind; the animated view appears only after a
        // play tap succeeds.
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onAttachmentClick();
                openImageViewer(fragment, image, article);
            }
        });

        // 움직이는 이미지뷰에 별도 렌더링을 하지 않으며, 클릭리스너만 설정한다.
        Glide.clear(gifImageView);
        gifImageView.setVisibility(View.GONE);
        gifImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onAttachmentClick();
                openImageViewer(fragment, image, article);
            }
        });

        // 프로그레스바를 초기화한다.
        gifProgressBar.setVisibility(View.GONE);
    }

    private void openImageViewer(ArticleFragment fragment, ImageAttachment image, GResponses.ArticleResponse response) {
        // List.indexOf gives -1 when this attachment is not in the slide list, and that index is
        // passed on unchanged.
        int index = response.getAllImagesForSlide().indexOf(image);
        ArticleActions.showImageDialog(fragment.getActivity(), index, response.getAllImageUrlsForSlide());
    }

    /**
     * 움짤이미지를 렌더링한다.
     */
    private void loadGif(final ArticleFragment fragment, final ImageAttachment image, final int width, final int height) {
        // 이전에 로드중인 다른 gif 이미지드가 있다면, 모두 정지시킨다.
        pauseOtherGifs(fragment.getListView());

        // 로드가 시작하면서, 아래처럼 imageView를 변경해준다. 프로그레스바를 표시한다.
        imageView.setVisibility(View.VISIBLE);
        // The still stays visible under the progress bar until the GIF is ready.
        gifImageView.setVisibility(View.GONE);
        gifPlayView.setVisibility(View.GONE);
        gifProgressBar.setVisibility(View.VISIBLE);

        // The GIF skips the memory cache, keeps its source bytes in the disk cache, and is
        // requested at the row's computed size.
        Glide.with(fragment.getActivity())
                .load(image.getGifUri())
                .asGif()
                .dontAnimate()
                .dontTransform()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .override(width, height)
                .listener(new RequestListener<Uri, GifDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GifDrawable> target, boolean isFirstResource) {
                        return handleFailure(e, model, target, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Uri model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return handleReady(resource, model, target, isFromMemoryCache, isFirstResource);
                    }

                    private boolean handleReady(GifDrawable resource, Uri model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // On success the still and overlay are hidden and the animated view takes
                        // their place.
                        imageView.setVisibility(View.GONE);
                        gifImageView.setVisibility(View.VISIBLE);
                        gifPlayView.setVisibility(View.GONE);
                        gifProgressBar.setVisibility(View.GONE);
                        return false;
                    }

                    private boolean handleFailure(Exception e, Uri model, Target<GifDrawable> target, boolean isFirstResource) {
                        // On failure reset restores the still and the play overlay, so the user
                        // can tap again.
                        reset();
                        return false;
                    }
                })
                .into(gifImageView);

    }

    private void pauseOtherGifs(ListView listView) {
        // Only the list's current child views are checked, so rows that are off screen are not
        // touched.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child != null && child.getTag() instanceof ArticleImageHolder) {
                ArticleImageHolder holder = (ArticleImageHolder) child.getTag();
                // Skips this holder so only the other rows' GIFs are stopped.
                if (this != holder) {
                    holder.reset();
                }
            }
        }
    }


    /**
     * 정지이미지로 리셋한다. 다른 이미지가 로드될때, 기존 로드중이던 이미지를 정지시키기 위해서.
     */
    public void reset() {
        // Cancels any GIF that is loading or showing in the animated view.
        Glide.clear(gifImageView);

        imageView.setVisibility(View.VISIBLE);
        gifImageView.setVisibility(View.GONE);
        // Uses isGif from the last bind to decide whether the overlay comes back.
        gifPlayView.setVisibility(isGif ? View.VISIBLE : View.GONE);
        gifProgressBar.setVisibility(View.GONE);
    }

    private void setViewSize(View view, int width, int height) {
        // Expects the view to already have layout params from its inflated layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}

/*
 * Binds a video attachment in an article row: a thumbnail with a play button, a
 * full-screen-capable player, and overlays for data warnings, encoding and errors. bind resets the
 * player and overlays, sizes the container to the SDK's top layout, loads the thumbnail with Glide
 * and wires the click handlers. A thumbnail tap on Wi‑Fi calls requestPlayUrl directly; off Wi‑Fi
 * it shows the data alert, whose confirm button makes the same call. requestPlayUrl hides the
 * thumbnail and asks the server for a play URL. A URL with finished encoding starts autoplay and
 * sends a play log, unfinished encoding shows the encoding view, and a failed request or any other
 * response brings the thumbnail back.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.rtoshiro.view.video.modified.FullscreenVideoLayout;
import com.github.rtoshiro.view.video.FullscreenVideoView;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.VideoPlayLogRequests;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.write.model.VideoAttachment;
import com.naver.glink.android.sdk.util.NetworkUtils;

public class ArticleVideoHolder {
    private FrameLayout videoViewLayout;
    private FullscreenVideoLayout videoView;
    private View errorView;
    private View encodingView;
    private ImageView thumbView;
    private ImageView thumbPlayButton;
    private View dataAlertLayout;
    private View confirmButton;
    private View cancelButton;

    public ArticleVideoHolder(View view) {
        videoViewLayout = (FrameLayout) view.findViewById(R.id.videoview_layout);
        videoView = (FullscreenVideoLayout) view.findViewById(R.id.videoview);
        errorView = view.findViewById(R.id.video_error_view);
        encodingView = view.findViewById(R.id.video_encoding_layout);
        thumbView = (ImageView) view.findViewById(R.id.video_thumb);
        thumbPlayButton = (ImageView) view.findViewById(R.id.video_thumb_play);
        dataAlertLayout = view.findViewById(R.id.video_data_alert_layout);
        confirmButton = view.findViewById(R.id.btn_confirm);
        cancelButton = view.findViewById(R.id.cancel);
    }

    public void bind(final ArticleFragment fragment, final VideoAttachment video) {
        if (fragment == null) {
            return;
        }

        // The container is sized before the player null check, so the layout applies even when the
        // row has no player view.
        ViewGroup.LayoutParams layoutParams = videoViewLayout.getLayoutParams();
        layoutParams.width = GlinkSdk.getState().topLayoutWidth;
        layoutParams.height = GlinkSdk.getState().topLayoutHeight;
        videoViewLayout.setLayoutParams(layoutParams);

        // Without a player view the rest of the bind is skipped: no thumbnail load and no click
        // handlers.
        if (videoView == null) {
            return;
        }

        // Overlays are reset on every bind, so a recycled row starts from the thumbnail state.
        dataAlertLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        encodingView.setVisibility(View.GONE);
        thumbView.setVisibility(View.VISIBLE);
        thumbPlayButton.setVisibility(View.VISIBLE);

        // Resets the player and turns autoplay off; autoplay is turned on only once a play URL
        // arrives.
        videoView.reset();
        videoView.setShouldAutoplay(false);
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        videoView.setOnFullScreenListener(new FullscreenVideoLayout.OnFullScreenListener() {
            @Override
            public void onFullScreenChanged(boolean isFullScreen) {
                // Full-screen changes are forwarded to the SDK with the player and the activity.
                GlinkSdk.setWebviewFullscreen(isFullScreen, videoView, fragment.getActivity());
            }

            @Override
            public void onStateChanged(FullscreenVideoView.State state) {
            }

            @Override
            public void onPlaybackError() {
                // The error view stays up until the next bind hides it.
                errorView.setVisibility(View.VISIBLE);
            }
        });

        String url = video.getThumbnailUrl();
        // Skips reloading while a request for the same thumbnail URL is in flight; both callbacks
        // clear the tag, so a later bind loads again.
        if (!TextUtils.equals(url, (String) thumbView.getTag(R.id.glide_image_url_tag))) {
            thumbView.setTag(R.id.glide_image_url_tag, url);
            Glide.with(fragment.getActivity())
                    .load(url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return handleFailure(e, model, target, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return handleReady(resource, model, target, isFromMemoryCache, isFirstResource);
                        }

                        private boolean handleReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The player view becomes visible only once the thumbnail has loaded.
                            videoView.setVisibility(View.VISIBLE);
                            thumbView.setTag(R.id.glide_image_url_tag, null);
                            return false;
                        }

                        private boolean handleFailure(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            thumbView.setTag(R.id.glide_image_url_tag, null);
                            return false;
                        }
                    })
                    .dontAnimate()
                    .into(thumbView);
        }

        thumbView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off Wi‑Fi the tap only shows the data alert; playback waits for the confirm
                // button.
                if (!NetworkUtils.isWifiConnected(fragment.getActivity())) {
                    dataAlertLayout.setVisibility(View.VISIBLE);
                    return;
                }
                requestPlayUrl(video.getVideoCode(), fragment.getActivity());
            }
        });

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dataAlertLayout.setVisibility(View.GONE);
                // Confirm proceeds to request the play URL without checking the network again.
                requestPlayUrl(video.getVideoCode(), fragment.getActivity());
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dataAlertLayout.setVisibility(View.GONE);
            }
        });
    }

    private void requestPlayUrl(final String videoCode, final Activity activity) {
        if (activity == null) {
            return;
        }
        // The thumbnail and play button are hidden before the request, and they come back if no
        // play URL arrives.
        thumbView.setVisibility(View.GONE);
        // Hidden before the request so repeated taps do not start more requests while one is
        // pending.
        thumbPlayButton.setVisibility(View.GONE);

        GRequests.playUrlRequest(videoCode).execute(activity, new com.naver.glink.android.sdk.api.listener.RequestListener() {
            @Override
            public void onSuccess(Response result) {
                handlePlayUrl((Responses.PlayUrlResponse) result);
            }

            @Override
            public void onFailure(Response result, VolleyError error) {
                // Keeps the base listener's failure handling, then restores the thumbnail so the
                // user can retry.
                super.onFailure(result, error);
                thumbView.setVisibility(View.VISIBLE);
                thumbPlayButton.setVisibility(View.VISIBLE);
            }

            private void handlePlayUrl(final Responses.PlayUrlResponse response) {
                // A null play URL with unfinished encoding takes the encoding branch; a null URL
                // with finished encoding restores the thumbnail.
                if (response.playUrl != null && activity != null && response.isEncodingComplete) {
                    // Player and view changes are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = Uri.parse(response.playUrl);
                            try {
                                // An idle player is used as is; a player in any other state is
                                // reset before getting the new URI.
                                if (videoView.getCurrentState() != FullscreenVideoView.State.IDLE) {
                                    videoView.reset();
                                }
                                videoView.setVideoURI(uri);
                                videoView.setShouldAutoplay(true);
                                dataAlertLayout.setVisibility(View.GONE);
                            } catch (RuntimeException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    // The log is sent once the playback work is posted, without waiting for
                    // playback to start.
                    sendPlayLog(videoCode, activity);
                } else if (!response.isEncodingComplete) {
                    encodingView.setVisibility(View.VISIBLE);
                } else {
                    thumbView.setVisibility(View.VISIBLE);
                    thumbPlayButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void sendPlayLog(String videoCode, final Activity activity) {
        Request request = VideoPlayLogRequests.sendPlayLogRequest(videoCode);
        // When no log request is built, nothing is sent.
        if (request == null) {
            return;
        }
        request.execute(activity, new com.naver.glink.android.sdk.api.listener.RequestListener() {
            @Override
            public void onSuccess(Response result) {
                // Both callbacks cast the response to PlayLogResponse and hand it to the base
                // listener's default handling.
                handlePlayLog((VideoPlayLogRequests.PlayLogResponse) result);
            }

            @Override
            public void onFailure(Response result, VolleyError error) {
                handlePlayLogFailure((VideoPlayLogRequests.PlayLogResponse) result, error);
            }

            private void handlePlayLog(VideoPlayLogRequests.PlayLogResponse response) {
                super.onSuccess(response);
            }

            private void handlePlayLogFailure(VideoPlayLogRequests.PlayLogResponse response, VolleyError error) {
                super.onFailure(response, error);
            }
        });
    }

    public void pauseVideo() {
        // Pauses only a video that is currently playing, so calling this on an idle row does
        // nothing.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }
}

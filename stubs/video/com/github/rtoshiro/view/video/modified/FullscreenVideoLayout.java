package com.github.rtoshiro.view.video.modified;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.github.rtoshiro.view.video.FullscreenVideoView;

/**
 * STAND-IN for the maker-modified form of fullscreenvideoview's FullscreenVideoLayout that the SDK
 * was written against, which no registry serves. It is the served FullscreenVideoLayout (1.1.2)
 * plus the one thing the served class lacks: a listener ({@link OnFullScreenListener}) told of fullscreen changes,
 * player state changes and playback errors. Everything else is handed on to the served class.
 */
public class FullscreenVideoLayout extends com.github.rtoshiro.view.video.FullscreenVideoLayout {

    /**
     * Hears the player: the fullscreen state after a change, the player state after a change, and
     * a playback error.
     */
    public interface OnFullScreenListener {
        void onFullScreenChanged(boolean isFullScreen);

        void onStateChanged(FullscreenVideoView.State state);

        void onPlaybackError();
    }

    private OnFullScreenListener listener;

    public FullscreenVideoLayout(Context context) {
        super(context);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnFullScreenListener(OnFullScreenListener listener) {
        this.listener = listener;
    }

    @Override
    public void setFullscreen(boolean fullscreen) throws RuntimeException {
        super.setFullscreen(fullscreen);
        if (listener != null) {
            listener.onFullScreenChanged(isFullscreen());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        boolean handled = super.onError(mediaPlayer, what, extra);
        if (listener != null) {
            listener.onPlaybackError();
        }
        return handled;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        super.onPrepared(mediaPlayer);
        notifyState();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        super.onCompletion(mediaPlayer);
        notifyState();
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        notifyState();
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        notifyState();
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        notifyState();
    }

    @Override
    public void reset() {
        super.reset();
        notifyState();
    }

    private void notifyState() {
        if (listener != null) {
            listener.onStateChanged(getCurrentState());
        }
    }
}

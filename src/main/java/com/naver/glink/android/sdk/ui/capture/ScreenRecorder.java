package com.naver.glink.android.sdk.ui.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.naver.glink.android.sdk.Broadcaster;
import com.naver.glink.android.sdk.ViewSize;

import java.io.IOException;

/**
 * Records the screen into the video file that a {@link CaptureConfig} describes. The user's consent
 * is asked with the platform's screen capture intent from a fragment without a view; then a
 * virtual display mirrors the screen into a MediaRecorder. Stopping fires the record finish
 * listener with the file path.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder {
    private static final String LOG_TAG = "glink";
    private static final String CONSENT_FRAGMENT_TAG = "glink.screen.record.consent";
    /**
     * Request code that matches the consent screen's answer in ConsentFragment.onActivityResult.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 0x6c72;

    /**
     * The running recording; only one exists at a time.
     */
    private static ScreenRecorder current;

    private final MediaProjection projection;
    private final CaptureConfig config;
    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;

    private ScreenRecorder(MediaProjection projection, CaptureConfig config) {
        this.projection = projection;
        this.config = config;
    }

    public static boolean isRecording() {
        return current != null;
    }

    /**
     * Asks for the user's consent; the recording starts once it is given.
     */
    public static void start(Activity activity, FragmentManager fragmentManager) {
        // A tap while a recording runs or a consent is pending does nothing; the tagged fragment
        // marks a pending consent.
        if (isRecording() || fragmentManager.findFragmentByTag(CONSENT_FRAGMENT_TAG) != null) {
            return;
        }

        // commitAllowingStateLoss lets the request go through even after the activity's state was
        // saved.
        fragmentManager.beginTransaction()
                .add(new ConsentFragment(), CONSENT_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    public static void stop() {
        ScreenRecorder recording = current;
        if (recording == null) {
            return;
        }
        // Cleared before stopping, so the projection's onStop callback fired by release sees
        // another current value and does not stop a second time.
        current = null;

        boolean saved = true;
        try {
            recording.recorder.stop();
        } catch (RuntimeException e) {
            // Thrown when no frame was recorded; the file is then not a video.
            Log.e(LOG_TAG, "[error] stop recording. " + e.getMessage());
            saved = false;
        }
        // Released whether or not the file was saved; this also stops the projection.
        recording.release();

        if (saved) {
            Broadcaster.notifyRecordFinished(recording.config.getOutputPath());
        }
    }

    /**
     * A cancelled consent gives no projection, and nothing is recorded.
     */
    static void onConsentResult(Activity activity, int resultCode, Intent data) {
        MediaProjectionManager manager =
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            return;
        }

        ScreenRecorder recording = new ScreenRecorder(projection,
                new CaptureConfig(CaptureConfig.DEFAULT_RESOLUTION, CaptureConfig.DEFAULT_BITRATE));
        // current is set only when begin succeeded, so a failed start leaves isRecording false and
        // the next tap asks for consent again.
        if (recording.begin(activity)) {
            current = recording;
        }
    }

    private boolean begin(Activity activity) {
        // The video size follows the screen size; it is stored here when the SDK screen has not
        // been opened yet.
        if (ViewSize.getScreenSize() == null) {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            ViewSize.setScreenSize(size);
        }
        // Read only after the screen size is known.
        Point videoSize = config.getVideoSize();

        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder and its settings,
            // output file, then prepare; a setter out of order throws IllegalStateException.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(videoSize.x, videoSize.y);
            recorder.setVideoFrameRate(config.getFrameRate());
            recorder.setVideoEncodingBitRate(config.getBitrate());
            recorder.setOutputFile(config.getOutputPath());
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "[error] prepare recording. " + e.getMessage());
            // release also stops the projection, so a failed prepare gives up the user's consent.
            release();
            return false;
        }

        // The platform asks for a callback before capture starts; it also ends the recording when
        // the projection is taken away.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Only the recording that is still current stops; after stop cleared current, this
                // callback does nothing.
                if (current == ScreenRecorder.this) {
                    stop();
                }
            }
        }, new Handler(Looper.getMainLooper()));

        // The display draws into the recorder's surface, which exists only after prepare;
        // AUTO_MIRROR copies the default screen into it.
        virtualDisplay = projection.createVirtualDisplay("glink.screen.record", videoSize.x, videoSize.y,
                activity.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        // Started after the virtual display feeds the surface.
        recorder.start();
        return true;
    }

    private void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            // reset returns the recorder to its idle state before release.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        // Ends the capture grant; a new recording asks for consent again.
        projection.stop();
    }

    /**
     * Has no view: it only starts the consent screen and takes its result.
     */
    public static class ConsentFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on first creation: a fragment recreated with saved state is still waiting for
            // the earlier consent screen, and asking again would open a second one.
            if (savedInstanceState == null) {
                MediaProjectionManager manager =
                        (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_SCREEN_CAPTURE) {
                return;
            }

            Activity activity = getActivity();
            // Removing the fragment frees the tag, so the next start call is not blocked.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A detached fragment has no activity, and its result is dropped.
            if (activity != null) {
                onConsentResult(activity, resultCode, data);
            }
        }
    }
}

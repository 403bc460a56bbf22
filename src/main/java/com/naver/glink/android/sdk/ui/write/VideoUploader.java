package com.naver.glink.android.sdk.ui.write;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.VideoUploadRequests;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the videos of an article to the video upload server (global API), one video at a time.
 * <p>
 * Order: {@link #prepare} sets the upload host from the connections answer; per video
 * {@link #requestUploadKey} asks for a key and {@link #upload} queues the video under it; once
 * every video is registered {@link #start} runs the queue. Each video then goes through
 * getUploadInfo (chunks the server already holds), the chunk uploads (multipartChunk, 5 MB each;
 * a video of one chunk is sent whole), completeUploadFile with the chunk log, getVideoInfo for the
 * thumbnails, and sendLogoImage with the first thumbnail, whose answer is the video's upload result.
 */
public class VideoUploader {
    /**
     * One uploader per process; start and clear work on this instance.
     */
    private static VideoUploader instance;

    /**
     * Videos in the order requestUploadKey registered them. runNext takes the first one that is
     * queued and not done, so videos upload in this order whatever order upload was called in.
     */
    private final List<Task> tasks = new ArrayList<>();
    /**
     * The task in progress, or null; at most one video uploads at a time.
     */
    private Task running;
    /**
     * Set by start and reset only by clear; until then queued videos wait.
     */
    private boolean started;

    public interface UploadCallback {
        /**
         * @param response the video's {@link VideoUploadRequests.VideoInfoResponse}
         */
        void onUploadComplete(Response response, Request request);

        /**
         * @param uploadedChunks chunks of the current video uploaded so far
         * @param chunkCount     number of chunks of the current video
         */
        void onProgress(int uploadedChunks, int chunkCount);

        void onUploadError(Response response, VolleyError error, Request request);
    }

    /**
     * Created on first use; synchronized so two threads cannot create two instances.
     */
    public static synchronized VideoUploader getInstance() {
        if (instance == null) {
            instance = new VideoUploader();
        }
        return instance;
    }

    /**
     * Sets the upload host of {@link VideoUploadRequests} from the video hosts that the
     * connections answer names (its fallback hosts when it names none).
     */
    public static void prepare(Activity activity) {
        // The host stays as it was when the answer has no optional apis or names no non-empty
        // host.
        CacheRequests.connectionsRequest.execute(activity, new RequestListener<GResponses.ConnectionsResponse>(true) {
            @Override
            public void onSuccess(GResponses.ConnectionsResponse response) {
                if (response.optional == null || response.optional.apis == null) {
                    return;
                }
                GResponses.ConnectionsResponse.Apis apis = response.optional.apis;
                String host = firstHost(apis.video);
                if (host == null && apis.fallback != null) {
                    host = firstHost(apis.fallback.video);
                }
                if (host != null) {
                    VideoUploadRequests.setHost(host);
                }
            }
        });
    }

    /**
     * First non-empty entry; null for a null or empty list, or one holding only empty entries.
     */
    private static String firstHost(List<String> hosts) {
        if (hosts == null) {
            return null;
        }
        for (String host : hosts) {
            if (!TextUtils.isEmpty(host)) {
                return host;
            }
        }
        return null;
    }

    /**
     * Runs the queued videos, and the ones queued later on.
     */
    public static void start(Activity activity) {
        VideoUploader uploader = getInstance();
        // Must be set before runNext, which does nothing while not started. It stays set, so
        // videos queued later start at once.
        uploader.started = true;
        uploader.runNext(activity);
    }

    /**
     * Forgets every video and cancels the request in flight.
     */
    public static void clear() {
        VideoUploader uploader = getInstance();
        // Cancelling marks each task, so answers that arrive after this are dropped by send
        // instead of moving the upload on.
        for (Task task : uploader.tasks) {
            task.cancel();
        }
        uploader.tasks.clear();
        uploader.running = null;
        uploader.started = false;
    }

    /**
     * Asks for an upload key for the video and registers it; the key comes to the listener.
     *
     * @return the key request, or null when no upload host is known
     */
    public Request<VideoUploadRequests.UploadKeyResponse> requestUploadKey(Activity activity, File video,
            final RequestListener<VideoUploadRequests.UploadKeyResponse> listener) {
        // Nothing is registered without a host, and callers must handle the null. prepare sets the
        // host.
        if (VideoUploadRequests.isNullHost()) {
            return null;
        }

        // The task is registered before the key arrives, so setCallback called right after this
        // reaches it. If the key request fails, the task stays without a key and upload can never
        // queue it.
        final Task task = new Task(video);
        tasks.add(task);

        Request<VideoUploadRequests.UploadKeyResponse> request = VideoUploadRequests.getUploadKey(video.length(), video.getName());
        task.keyRequest = request;
        task.current = request;
        request.execute(activity, new RequestListener<VideoUploadRequests.UploadKeyResponse>(true) {
            @Override
            public void onSuccess(VideoUploadRequests.UploadKeyResponse response) {
                // A refused answer, or one without a key, goes to the listener as a failure, and
                // the task keeps no key.
                if (!response.resultCode || TextUtils.isEmpty(response.key)) {
                    listener.onFailure(response, new VolleyError("no upload key"));
                    return;
                }
                task.keyResponse = response;
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(VideoUploadRequests.UploadKeyResponse response, VolleyError error) {
                listener.onFailure(response, error);
            }

            @Override
            public void onFinally(VideoUploadRequests.UploadKeyResponse response, VolleyError error) {
                listener.onFinally(response, error);
            }
        });
        return request;
    }

    /**
     * Reports the video registered last by {@link #requestUploadKey} to this callback.
     */
    public void setCallback(UploadCallback callback) {
        // Only the last registered video gets the callback, so call this right after its
        // requestUploadKey. With no video registered it does nothing.
        if (!tasks.isEmpty()) {
            tasks.get(tasks.size() - 1).callback = callback;
        }
    }

    /**
     * Queues the video whose upload key this is; it is sent once the uploader is started.
     */
    public void upload(Activity activity, String key) {
        // Matches only tasks whose key answer has arrived. An unknown key queues nothing, and
        // every task holding the same key is queued.
        for (Task task : tasks) {
            if (task.keyResponse != null && TextUtils.equals(task.keyResponse.key, key)) {
                task.queued = true;
            }
        }
        runNext(activity);
    }

    /**
     * Starts the first queued, unfinished task when started and idle. That task's chain ends in
     * finish, which calls this again.
     */
    private void runNext(Activity activity) {
        if (!started || running != null) {
            return;
        }
        for (Task task : tasks) {
            if (task.queued && !task.done) {
                running = task;
                task.begin(activity);
                return;
            }
        }
    }

    private void finish(Activity activity, Task task) {
        // Marked done before runNext so the same task is not picked again; a failed video is not
        // retried.
        task.done = true;
        if (running == task) {
            running = null;
        }
        runNext(activity);
    }

    /**
     * The upload of one video.
     */
    private class Task {
        final File video;
        final int chunkCount;
        Request<VideoUploadRequests.UploadKeyResponse> keyRequest;
        VideoUploadRequests.UploadKeyResponse keyResponse;
        UploadCallback callback;
        Request<? extends Response> current;
        boolean queued;
        boolean done;
        boolean cancelled;
        final StringBuilder chunkLog = new StringBuilder();

        Task(File video) {
            this.video = video;
            // Ceiling division. With 5 MB chunks, a 12 MB video gives (12 + 5 - 1) / 5 = 3 chunks.
            // An empty file gives 0, raised to 1 so it is still sent as one chunk.
            long chunks = (video.length() + VideoUploadRequests.CHUNK_SIZE - 1) / VideoUploadRequests.CHUNK_SIZE;
            this.chunkCount = (int) Math.max(1, chunks);
        }

        void cancel() {
            // Set first, so send's listener drops an answer that is already on its way even if the
            // cancel comes too late.
            cancelled = true;
            if (current != null) {
                current.cancel();
            }
        }

        void begin(final Activity activity) {
            Request<VideoUploadRequests.UploadInfoResponse> request =
                    VideoUploadRequests.getUploadInfo(keyResponse, (int) video.length(), video.getName());
            // A negative uploadedChunkNumber counts as none held, so upload starts at chunk 1. A
            // server holding 2 chunks resumes at 3.
            send(activity, request, new Step<VideoUploadRequests.UploadInfoResponse>() {
                @Override
                void onDone(VideoUploadRequests.UploadInfoResponse response) {
                    // Chunks the server already holds are not sent again.
                    uploadChunk(activity, Math.max(0, response.uploadedChunkNumber) + 1);
                }
            });
        }

        /**
         * @param chunkNumber 1 for the first chunk
         */
        void uploadChunk(final Activity activity, final int chunkNumber) {
            // Reached after the last chunk, and at once when the server already holds them all.
            // The log then lists only the chunks sent by this task.
            if (chunkNumber > chunkCount) {
                complete(activity);
                return;
            }
            // For a 12 MB video, chunk 3 starts at 10 MB and is 2 MB long. An empty file gives one
            // chunk of size 0.
            long offset = (long) (chunkNumber - 1) * VideoUploadRequests.CHUNK_SIZE;
            final long chunkSize = Math.min(VideoUploadRequests.CHUNK_SIZE, video.length() - offset);
            // A video of one chunk goes through the single-file request, which takes no offset.
            Request<VideoUploadRequests.VideoChunkUploadResponse> request = chunkCount == 1
                    ? VideoUploadRequests.uploadSingleMovieRequest(chunkNumber, chunkSize, keyResponse.key, video)
                    : VideoUploadRequests.uploadMovieRequest(chunkNumber, chunkSize, keyResponse.key, video, (int) offset);
            send(activity, request, new Step<VideoUploadRequests.VideoChunkUploadResponse>() {
                @Override
                void onDone(VideoUploadRequests.VideoChunkUploadResponse response) {
                    // The log lists each chunk as number:size, comma separated, as the server
                    // confirmed it (or as sent when the answer has no chunk data).
                    if (chunkLog.length() > 0) {
                        chunkLog.append(',');
                    }
                    if (response.data != null && response.data.chunkNum != null) {
                        chunkLog.append(response.data.chunkNum).append(':').append(response.data.chunkSize);
                    } else {
                        chunkLog.append(chunkNumber).append(':').append(chunkSize);
                    }
                    // Reports the chunk number, so after a resume the first report already counts
                    // the held chunks. For example, resuming at 3 of 5 first reports 3 of 5.
                    if (callback != null) {
                        callback.onProgress(chunkNumber, chunkCount);
                    }
                    // Chunks go one at a time, each sent only after the previous one was accepted.
                    uploadChunk(activity, chunkNumber + 1);
                }
            });
        }

        /**
         * Runs once after the last chunk and sends the chunk log built by uploadChunk.
         */
        void complete(final Activity activity) {
            send(activity, VideoUploadRequests.checkCompleteUpload(keyResponse.key, video.getName(), chunkLog.toString()),
                    new Step<VideoUploadRequests.CheckCompleteUploadResponse>() {
                        @Override
                        void onDone(VideoUploadRequests.CheckCompleteUploadResponse response) {
                            loadThumbnails(activity);
                        }
                    });
        }

        void loadThumbnails(final Activity activity) {
            send(activity, VideoUploadRequests.getUploadedVideoInfo(keyResponse.key, video.getName()),
                    new Step<VideoUploadRequests.VideoThumInfoResponse>() {
                        @Override
                        void onDone(VideoUploadRequests.VideoThumInfoResponse response) {
                            // When the answer lists no thumbnail, sendLogo still runs, with an
                            // empty string.
                            String thumbnail = "";
                            if (response.data != null && response.data.thumbnailList != null
                                    && !response.data.thumbnailList.isEmpty()) {
                                thumbnail = response.data.thumbnailList.get(0);
                            }
                            sendLogo(activity, thumbnail);
                        }
                    });
        }

        void sendLogo(final Activity activity, String thumbnail) {
            send(activity, VideoUploadRequests.sendLogoImage(keyResponse.key, video.getName(), thumbnail),
                    new Step<VideoUploadRequests.VideoInfoResponse>() {
                        @Override
                        void onDone(VideoUploadRequests.VideoInfoResponse response) {
                            // Finished before the callback, so the next video is already under way
                            // when onUploadComplete runs. The callback gets the key request, the
                            // one requestUploadKey returned, to tell videos apart.
                            finish(activity, Task.this);
                            if (callback != null) {
                                callback.onUploadComplete(response, keyRequest);
                            }
                        }
                    });
        }

        /**
         * Sends one call of the upload; an answer without resultCode, or a failure, ends the
         * video's upload with an error.
         */
        <T extends Response> void send(final Activity activity, final Request<T> request, final Step<T> step) {
            // After cancel the chain stops here, without calling the step or the callback.
            if (cancelled) {
                return;
            }
            // Kept so cancel can stop the request in flight.
            current = request;
            request.execute(activity, new RequestListener<T>(true) {
                @Override
                public void onSuccess(T response) {
                    if (cancelled) {
                        return;
                    }
                    // A false resultCode ends the upload just as a network failure does.
                    if (!resultCode(response)) {
                        fail(activity, response, new VolleyError("video upload refused"), request);
                        return;
                    }
                    step.onDone(response);
                }

                @Override
                public void onFailure(T response, VolleyError error) {
                    if (cancelled) {
                        return;
                    }
                    fail(activity, response, error, request);
                }
            });
        }

        void fail(Activity activity, Response response, VolleyError error, Request request) {
            // Same order as on success: the queue moves on before onUploadError runs, and the
            // video stays done.
            finish(activity, this);
            if (callback != null) {
                callback.onUploadError(response, error, request);
            }
        }
    }

    /**
     * Responses of any other type count as accepted.
     */
    private static boolean resultCode(Response response) {
        if (response instanceof VideoUploadRequests.UploadInfoResponse) {
            return ((VideoUploadRequests.UploadInfoResponse) response).resultCode;
        } else if (response instanceof VideoUploadRequests.VideoChunkUploadResponse) {
            return ((VideoUploadRequests.VideoChunkUploadResponse) response).resultCode;
        } else if (response instanceof VideoUploadRequests.CheckCompleteUploadResponse) {
            return ((VideoUploadRequests.CheckCompleteUploadResponse) response).resultCode;
        } else if (response instanceof VideoUploadRequests.VideoThumInfoResponse) {
            return ((VideoUploadRequests.VideoThumInfoResponse) response).resultCode;
        } else if (response instanceof VideoUploadRequests.VideoInfoResponse) {
            return ((VideoUploadRequests.VideoInfoResponse) response).resultCode;
        }
        return true;
    }

    /**
     * The next step of a video's upload. It runs only for an accepted answer to a task that is not
     * cancelled.
     */
    private abstract static class Step<T extends Response> {
        abstract void onDone(T response);
    }
}

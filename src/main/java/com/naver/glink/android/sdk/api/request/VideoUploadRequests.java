/*
 * Builds requests for a chunked video-upload service on a host set at runtime through setHost,
 * which every builder reads. The ordering the code requires is that getUploadKey comes first:
 * getUploadInfo consumes its response, and the chunk uploads and later calls all take a key. The
 * chunk and single-file uploads carry the file as multipart parts. The other calls send query
 * parameters and carry sid from defaultParameters, while the uploads add sid as a part. Every
 * request except getUploadInfo sends the file name, and all send the fixed userId. Timeouts are 10
 * seconds for plain calls, one minute per upload and five minutes for the logo call.
 */
package com.naver.glink.android.sdk.api.request;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;
import com.naver.glink.android.sdk.util.FileUtils;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoUploadRequests {

    /**
     * Sent as "sid"; getServiceId chooses between this and SERVICE_ID_DEV.
     */
    static final int SERVICE_ID = 2027;
    static final int SERVICE_ID_DEV = 22027;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, announced as "cs" when requesting the key and in every
     * chunk upload.
     */
    public static final int CHUNK_SIZE = 5 * 1024 * 1024;
    /**
     * Sent as the userId value in every request built here.
     */
    private static final String PREFIX_USER_ID = "plug";
    /**
     * Sent as encodeType only by getUploadedVideoInfo.
     */
    private static final String ENCODE_TYPE = "normal";

    /**
     * Sends the announced chunk size together with the file's size and name; the returned key
     * identifies the upload in every later call.
     */
    public static Request<VideoUploadRequests.UploadKeyResponse> getUploadKey(long fileSize, String fileName) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("cs", String.valueOf(VideoUploadRequests.CHUNK_SIZE));
        parameters.put("fs", String.valueOf(fileSize));
        parameters.put("fn", fileName);
        parameters.put("userId", VideoUploadRequests.PREFIX_USER_ID);
        return get("getUploadKey.nhn", parameters, VideoUploadRequests.UploadKeyResponse.class);
    }

    /**
     * Takes the key from getUploadKey's response; the response's uploadedChunkNumber reports the
     * server's chunk count for that key.
     */
    public static Request<VideoUploadRequests.UploadInfoResponse> getUploadInfo(VideoUploadRequests.UploadKeyResponse response,
            int fileSize, String fileName) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("key", response.key);
        parameters.put("fs", String.valueOf(fileSize));
        parameters.put("fn", fileName);
        parameters.put("userId", VideoUploadRequests.PREFIX_USER_ID);
        return get("getUploadInfo.nhn", parameters, VideoUploadRequests.UploadInfoResponse.class);
    }

    /**
     * Sends one slice of the file: BytePart carries chunkSize bytes starting at startReadPoint,
     * while "fs" is always the whole file's length. For example, a 12,582,912-byte file splits
     * into 5,242,880, 5,242,880 and 2,097,152 bytes; the last slice has startReadPoint 10,485,760
     * and ccs 2,097,152.
     */
    public static Request<VideoUploadRequests.VideoChunkUploadResponse> uploadMovieRequest(int chunkNumber, long chunkSize,
            String key, File video, int startReadPoint) {
        final List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("key", key));
        parts.add(new StringPart("sid", String.valueOf(getServiceId())));
        parts.add(new StringPart("fs", String.valueOf(video.length())));
        parts.add(new StringPart("fn", video.getName()));
        parts.add(new StringPart("cn", String.valueOf(chunkNumber)));
        parts.add(new StringPart("cs", String.valueOf(VideoUploadRequests.CHUNK_SIZE)));
        parts.add(new StringPart("ccs", String.valueOf(chunkSize)));
        parts.add(new StringPart("userId", VideoUploadRequests.PREFIX_USER_ID));
        parts.add(new BytePart("file", ContentType.createContentType(FileUtils.getMimeType(video)), video, startReadPoint,
                (int) chunkSize));

        return attachRequest("multipartChunk.nhn", null, parts, VideoUploadRequests.VideoChunkUploadResponse.class);
    }

    /**
     * Uses the same fields as uploadMovieRequest, but the whole file goes in a FilePart, so no
     * offset is taken. cn and ccs are still sent as the caller gives them.
     */
    public static Request<VideoUploadRequests.VideoChunkUploadResponse> uploadSingleMovieRequest(int chunkNumber, long chunkSize,
            String key, File video) {
        final List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("key", key));
        parts.add(new StringPart("sid", String.valueOf(getServiceId())));
        parts.add(new StringPart("fs", String.valueOf(video.length())));
        parts.add(new StringPart("fn", video.getName()));
        parts.add(new StringPart("cn", String.valueOf(chunkNumber)));
        parts.add(new StringPart("cs", String.valueOf(VideoUploadRequests.CHUNK_SIZE)));
        parts.add(new StringPart("ccs", String.valueOf(chunkSize)));
        parts.add(new StringPart("userId", VideoUploadRequests.PREFIX_USER_ID));
        parts.add(new FilePart("file", video, ContentType.createContentType(FileUtils.getMimeType(video))));

        return attachRequest("multipartChunk.nhn", null, parts, VideoUploadRequests.VideoChunkUploadResponse.class);
    }

    /**
     * chunkLog is passed through unchanged as the "chunkList" parameter.
     */
    public static Request<VideoUploadRequests.CheckCompleteUploadResponse> checkCompleteUpload(String videoKey, String fileName,
            String chunkLog) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("key", videoKey);
        parameters.put("fn", fileName);
        parameters.put("userId", VideoUploadRequests.PREFIX_USER_ID);
        parameters.put("chunkList", chunkLog);
        return get("completeUploadFile.nhn", parameters, VideoUploadRequests.CheckCompleteUploadResponse.class);
    }

    /**
     * Asks for info with the "normal" encode type; the response data holds a thumbnail list.
     */
    public static Request<VideoUploadRequests.VideoThumInfoResponse> getUploadedVideoInfo(String videoKey, String fileName) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("key", videoKey);
        parameters.put("fn", fileName);
        parameters.put("encodeType", ENCODE_TYPE);
        parameters.put("userId", VideoUploadRequests.PREFIX_USER_ID);
        return get("getVideoInfo.nhn", parameters, VideoUploadRequests.VideoThumInfoResponse.class);
    }

    /**
     * Sends the logo key for an uploaded video as a POST through sendLogoRequest, which allows
     * five minutes instead of the 10-second default.
     */
    public static Request<VideoUploadRequests.VideoInfoResponse> sendLogoImage(String key, String fileName, String logoKey) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("key", key);
        parameters.put("fn", fileName);
        parameters.put("logoImage", logoKey);
        parameters.put("userId", VideoUploadRequests.PREFIX_USER_ID);
        return sendLogoRequest(com.android.volley.Request.Method.POST, "sendLogoImage.nhn", parameters,
                VideoUploadRequests.VideoInfoResponse.class);
    }
    ///////////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////////

    public final static int SECONDS = 1000;
    public final static int MINUTES = 60 * SECONDS;
    /**
     * 60000 ms per upload request.
     */
    public final static int DEFAULT_ATTACHMENT_TIMEOUT_MS = 1 * MINUTES;
    /**
     * 5 * 60000 = 300000 ms, used only by sendLogoRequest.
     */
    public final static int DEFAULT_SEND_LOGO_TIMEOUT_MS = 5 * MINUTES;

    /**
     * Shared by every builder in this class and read when each request is built. It stays null
     * until setHost is called.
     */
    private static String host;

    private static <T extends Response> Request<T> get(String uri, Map<String, String> parameters, Class<T> responseClazz) {
        return request(com.android.volley.Request.Method.GET, uri, parameters, responseClazz);
    }

    @SuppressWarnings("unused")
    private static <T extends Response> Request<T> post(String uri, Map<String, String> parameters, Class<T> responseClazz) {
        return request(com.android.volley.Request.Method.POST, uri, parameters, responseClazz);
    }

    private static <T extends Response> Request<T> attachRequest(String uri, Map<String, String> parameters,
            List<AbstractPart> parts, Class<T> responseClazz) {
        // The relative uri, such as "multipartChunk.nhn", is passed with host to
        // videoUploadBuilder unchanged. Each upload gets a one-minute timeout.
        final Builders.Builder builder = Builders.videoUploadBuilder(com.android.volley.Request.Method.POST, host, uri,
                parameters, parts, responseClazz);
        return new Request<>(builder, VideoUploadRequests.DEFAULT_ATTACHMENT_TIMEOUT_MS);
    }

    private static <T extends Response> Request<T> request(int methodType, String uri, Map<String, String> parameters,
            Class<T> responseClazz) {
        final Builders.Builder builder = Builders.videoUploadBuilder(methodType, host, uri, parameters, null, responseClazz);
        // Borrows Requests.DEFAULT_TIMEOUT_MS, so plain calls time out after 10000 ms.
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    private static <T extends Response> Request<T> sendLogoRequest(int methodType, String uri, Map<String, String> parameters,
            Class<T> responseClazz) {
        // Identical to request() apart from the longer DEFAULT_SEND_LOGO_TIMEOUT_MS.
        final Builders.Builder builder = Builders.videoUploadBuilder(methodType, host, uri, parameters, null, responseClazz);
        return new Request<>(builder, VideoUploadRequests.DEFAULT_SEND_LOGO_TIMEOUT_MS);
    }

    /**
     * Returns a new map on each call holding only sid; callers add the rest.
     */
    static Map<String, String> defaultParameters() {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("sid", String.valueOf(getServiceId()));
        return parameters;
    }

    private static int getServiceId() {
        // The build phase is read from the config on each call, so sid follows the phase current
        // at build time.
        if (GlinkSdk.getConfig().phase == SdkBuildPhase.DEV) {
            return SERVICE_ID_DEV;
        }
        return SERVICE_ID;
    }

    /**
     * Response to getUploadKey; key is reused by every later call.
     */
    public static class UploadKeyResponse extends Response {
        public boolean resultCode;
        public String key;
    }

    public static class UploadInfoResponse extends Response {
        public boolean resultCode;
        public int uploadedChunkNumber;
    }

    /**
     * Response to one chunk upload; data echoes the chunk number and size as strings.
     */
    public static class VideoChunkUploadResponse extends Response {
        public boolean resultCode;
        public String key;
        public Data data;

        public class Data {
            public String chunkNum;
            public String chunkSize;
        }
    }

    public static class CheckCompleteUploadResponse extends Response {
        public boolean resultCode;
    }

    public static class VideoThumInfoResponse extends Response {
        public boolean resultCode;
        public Data data;

        public static class Data {
            public List<String> thumbnailList;
        }
    }

    /**
     * Response to sendLogoImage; data fields are all strings, including the numeric ones.
     */
    public static class VideoInfoResponse extends Response {
        public boolean resultCode;
        public Data data;

        public static class Data {
            public String videoId;
            public String inKey;
            public String sourceWidth;
            public String sourceHeight;
            public String fps;
            public String videoBitrate;
            public String audioBitrate;
            public String playTime;
            public String fileSize;
            public String logoImage;
        }
    }

    /**
     * Must be called before any request here is built, since every builder reads host; callers can
     * check with isNullHost.
     */
    public static void setHost(String host) {
        VideoUploadRequests.host = host;
    }

    public static boolean isNullHost() {
        return VideoUploadRequests.host == null;
    }
}

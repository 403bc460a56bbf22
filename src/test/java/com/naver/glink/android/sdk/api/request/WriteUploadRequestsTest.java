/*
 * Writes an article on the domestic API, and uploads photos and a chunked video on the global API,
 * checking each result against what the test server stored. The helpers put test files in the
 * app's cache directory. The video part needs `VideoUploader.prepare` to have set a host before
 * any upload request.
 */
package com.naver.glink.android.sdk.api.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.naver.glink.android.sdk.api.ApiTestBase;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response.Error;
import com.naver.glink.android.sdk.api.Responses.AttachAuthResponse;
import com.naver.glink.android.sdk.api.Responses.AttachImageResponse;
import com.naver.glink.android.sdk.api.Responses.WriteArticleResponse;
import com.naver.glink.android.sdk.api.request.VideoUploadRequests.UploadKeyResponse;
import com.naver.glink.android.sdk.api.request.VideoUploadRequests.VideoInfoResponse;
import com.naver.glink.android.sdk.stub.Community;
import com.naver.glink.android.sdk.ui.write.VideoUploader;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Writing an article and the image and video uploads. */
public class WriteUploadRequestsTest extends ApiTestBase {

    private static File file(String name, byte[] data) throws Exception {
        // The app cache directory is a place the Robolectric application can write to.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static File png(String name) throws Exception {
        // Creates the file empty; ImageIO then writes a 4 by 3 PNG into it, and those sizes are
        // what the width and height assertions expect.
        File file = file(name, new byte[0]);
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static WritingArticle article(String subject) {
        return WritingArticle.builder(FREE, -1).setSubject(subject).setContent("Dodge left").build();
    }

    @Test
    public void domesticWriteSaveReadBackAndAttachImage() throws Exception {
        login(WRITER);
        WriteArticleResponse form = ok(Requests.writeArticleRequest());
        assertEquals(3, form.menus.size());

        // The article id returned by the save is what `modifyArticleRequest` reads back.
        int articleId = ok(Requests.saveArticleRequest(article("Boss guide & tips"))).articleId;
        WriteArticleResponse back = ok(Requests.modifyArticleRequest(articleId));
        assertEquals("Boss guide & tips", back.property.subject);
        assertEquals(FREE, back.menuId);
        // The saved content comes back as its first item, a Text.
        assertEquals("Dodge left", ((Text) back.getContents().get(0)).getText());

        AttachAuthResponse auth = ok(Requests.attachAuthRequest());
        File image = png("boss.png");
        AttachImageResponse attached = ok(Requests.attachImageRequest(auth, image));
        // This is the only upload so far in this test, so the first stored file is the image.
        Community.StoredFile stored = community.files().get(0);
        // The image path is the base URL plus "/files/<id>/<name>".
        assertEquals(server.baseUrl() + stored.path(), attached.imagePath);
        assertArrayEquals(Files.readAllBytes(image.toPath()), stored.data);
        // The server reads the width from the PNG itself, giving 4.
        assertEquals(4, stored.width);

        // A whitespace-only subject is refused.
        assertEquals("Enter a subject.", fails(Requests.saveArticleRequest(article(" ")), Error.GENERAL));
    }

    @Test
    public void globalPhotoUploadInXmlAndVideoInChunks() throws Exception {
        loginGlobal(WRITER);
        AttachAuthResponse key = ok(GRequests.photoKeyRequest());
        GResponses.AttachImageResponse photo = ok(GRequests.attachImageRequest(key, png("shot.png")));
        assertEquals(4, photo.width);
        assertEquals(3, photo.height);
        // The photo took index 0 and the key then reads 1, so the key counts the photos sent with
        // it.
        assertEquals(0, photo.index);
        assertEquals(1, key.index);
        assertTrue(photo.url.endsWith("/shot.png"));

        VideoUploader.prepare(game);
        // `prepare` finds the video host asynchronously; upload requests need it.
        until(() -> !VideoUploadRequests.isNullHost());
        byte[] bytes = "0123456789".getBytes();
        File video = file("clip.mp4", bytes);
        UploadKeyResponse upload = ok(VideoUploadRequests.getUploadKey(10, "clip.mp4"));
        // Before any chunk is sent, the uploaded chunk number is 0.
        assertEquals(0, ok(VideoUploadRequests.getUploadInfo(upload, 10, "clip.mp4")).uploadedChunkNumber);
        // Chunk 1 carries 4 bytes from offset 0, and chunk 2 later carries the other 6 from offset
        // 4, making 10.
        ok(VideoUploadRequests.uploadMovieRequest(1, 4, upload.key, video, 0));
        // With only chunk 1 listed, 4 of the 10 bytes are there, so completion fails.
        assertEquals("Incomplete upload: 4 of 10 bytes.",
                fails(VideoUploadRequests.checkCompleteUpload(upload.key, "clip.mp4", "1"), Error.GENERAL));
        assertEquals("6", ok(VideoUploadRequests.uploadMovieRequest(2, 6, upload.key, video, 4)).data.chunkSize);
        // Listing both chunks completes the upload.
        assertTrue(ok(VideoUploadRequests.checkCompleteUpload(upload.key, "clip.mp4", "1,2")).resultCode);
        assertEquals(1, ok(VideoUploadRequests.getUploadedVideoInfo(upload.key, "clip.mp4")).data.thumbnailList.size());
        VideoInfoResponse info = ok(VideoUploadRequests.sendLogoImage(upload.key, "clip.mp4", "logo-1"));

        Community.Video stored = community.video(info.data.videoId);
        assertEquals("logo-1", stored.logoImage);
        // The stored video holds the ten bytes in order, so the chunks were joined by their
        // offsets.
        assertArrayEquals(bytes, community.file(stored.fileId).data);
        ok(VideoPlayLogRequests.sendPlayLogRequest(stored.videoId));
        assertEquals(1, stored.plays);
    }
}

package com.naver.glink.android.sdk.api.request;

import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A file part whose file name is sent URL-encoded, so names outside ASCII reach the uploader
 * intact.
 */
public class RenameFilePart extends FilePart {

    public RenameFilePart(String name, File file, ContentType contentType) {
        super(name, file, contentType);
    }

    @Override
    protected byte[] getExtraHeader() {
        try {
            // URLEncoder turns spaces into "+", so "my clip.mp4" is sent as "my+clip.mp4". Since
            // UTF-8 is always supported, the plain-name fallback is not expected to run.
            return ("filename=\"" + URLEncoder.encode(getFilename(), "UTF-8") + "\"").getBytes();
        } catch (UnsupportedEncodingException e) {
            return super.getExtraHeader();
        }
    }
}

/*
 * Multipart part for one slice of a file, read into memory when the body is written.
 */
package com.naver.glink.android.sdk.api.request;

import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A file part that carries only one chunk of the file: length bytes from offset.
 */
public class BytePart extends AbstractPart {
    private final ContentType contentType;
    private final File file;
    private final long offset;
    private final int length;

    public BytePart(String name, ContentType contentType, File file, long offset, int length) {
        super(name);
        this.contentType = contentType;
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    protected byte[] getExtraHeader() {
        return ("filename=\"" + file.getName() + "\"").getBytes();
    }

    @Override
    public InputStream getContent() throws IOException {
        // The file is opened and closed on every call, so each body write reads it again.
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // The size is clamped to what remains and never goes below zero. For a 10-byte file,
            // offset 8 with length 5 gives 2 bytes, and offset 12 gives none.
            byte[] chunk = new byte[(int) Math.max(0, Math.min(length, input.length() - offset))];
            input.seek(offset);
            input.readFully(chunk);
            return new ByteArrayInputStream(chunk);
        }
    }
}

package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.util.CountFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The article on the write screen: its board, subject, and body. The body is one {@link Text}
 * (always at index 0 of {@link #getContents()}) followed by the attachments in the order they were
 * added. An article id of -1 is a new article; any other id is an existing article being modified.
 */
public class WritingArticle implements Parcelable {
    /**
     * Marks an article that is not on the server yet.
     */
    private static final int NEW_ARTICLE_ID = -1;
    /**
     * Marks an article with no board chosen; the article cannot be saved with it.
     */
    private static final int NO_MENU_ID = -1;

    private int menuId;
    private final int articleId;
    private String subject;
    private final List<Content> contents = new ArrayList<>();
    /**
     * Must stay above zero: the row methods divide by it.
     */
    private int columnCount = 4;

    private WritingArticle(int menuId, int articleId) {
        this.menuId = menuId;
        this.articleId = articleId;
        this.subject = "";
        // Keeps a Text at index 0 from the start, which getText casts to.
        this.contents.add(new Text(""));
    }

    /**
     * @param menuId    board to post in, -1 for none chosen yet
     * @param articleId article to modify, -1 for a new article
     */
    public static Builder builder(int menuId, int articleId) {
        return new Builder(menuId, articleId);
    }

    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public int getArticleId() {
        return articleId;
    }

    public boolean isNewArticle() {
        return articleId == NEW_ARTICLE_ID;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        // A null subject is stored as "", so the subject is never null.
        this.subject = subject == null ? "" : subject;
    }

    /**
     * The text at index 0, then the attachments.
     */
    public List<Content> getContents() {
        // The live list, not a copy: changes made through it change the article, and index 0 must
        // stay a Text.
        return contents;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * A modified article takes its board, subject and body from the server's answer; a new
     * article keeps what it was started with.
     */
    public void applyWriteResponse(Responses.WriteArticleResponse response) {
        // A new article, or no answer, leaves everything as it is.
        if (isNewArticle() || response == null) {
            return;
        }

        // A board the user has already chosen wins over the server's board.
        if (menuId == NO_MENU_ID) {
            menuId = response.menuId;
        }
        // Without a property, the subject and body stay as they are.
        if (response.property == null) {
            return;
        }
        setSubject(response.property.subject);

        // The write screen edits one text, so the texts of the server's body are joined into it,
        // and the attachments follow it in their order.
        StringBuilder text = new StringBuilder();
        List<Attachment> attachments = new ArrayList<>();
        for (Content content : response.getContents()) {
            if (content instanceof Text) {
                String part = ((Text) content).getText();
                // Empty texts add no blank line: "a", "" and "b" join as "a\nb".
                if (!TextUtils.isEmpty(part)) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(part);
                }
            } else if (content instanceof Attachment) {
                attachments.add((Attachment) content);
            }
        }
        // The list is rebuilt only after the whole answer is read. Index 0 is a Text again, empty
        // when the server sent no text.
        contents.clear();
        contents.add(new Text(text.toString()));
        contents.addAll(attachments);
    }

    private Text getText() {
        // Relies on index 0 always holding the Text.
        return (Text) contents.get(0);
    }

    private List<Attachment> getAttachments() {
        return ContentParser.extractAttachments(contents);
    }

    public List<ImageAttachment> getImageAttachments() {
        List<ImageAttachment> images = new ArrayList<>();
        for (Content content : contents) {
            if (content instanceof ImageAttachment) {
                images.add((ImageAttachment) content);
            }
        }
        return images;
    }

    public List<VideoAttachment> getVideoAttachments() {
        List<VideoAttachment> videos = new ArrayList<>();
        for (Content content : contents) {
            if (content instanceof VideoAttachment) {
                videos.add((VideoAttachment) content);
            }
        }
        return videos;
    }

    /**
     * Attachments that have no upload result yet, in a new list the caller may change.
     */
    public List<Attachment> getPendingAttachments() {
        List<Attachment> pending = new ArrayList<>();
        for (Attachment attachment : getAttachments()) {
            // An attachment with no upload result still has to be uploaded.
            if (attachment.uploadResult == null) {
                pending.add(attachment);
            }
        }
        return pending;
    }

    public void addAttachment(Attachment attachment) {
        // Appended after the text and any earlier attachments, so the body keeps the order things
        // were added in.
        contents.add(attachment);
    }

    public void removeAttachment(Attachment attachment) {
        // Removes the first element equal to the argument; nothing happens if there is none.
        contents.remove(attachment);
    }

    /**
     * Puts the replacement where the old attachment stands; does nothing if it is not there.
     */
    public void replaceAttachment(Attachment oldAttachment, Attachment newAttachment) {
        int index = contents.indexOf(oldAttachment);
        if (index != -1) {
            contents.set(index, newAttachment);
        }
    }

    /**
     * Rows of at most {@link #getColumnCount()} attachments; 5 attachments in 4 columns give 2.
     */
    public int getAttachmentRowCount() {
        int count = getAttachments().size();
        // Rounds up, and no attachments give 0 rows.
        return (count + columnCount - 1) / columnCount;
    }

    public List<Attachment> getAttachmentRow(int row) {
        List<Attachment> attachments = getAttachments();
        // Row 1 of 5 attachments in 4 columns runs from 4 to 5, one item. For a row past the end,
        // the min makes the range empty instead of throwing.
        int start = row * columnCount;
        int end = Math.min(start + columnCount, attachments.size());
        // Copied so the row does not stay a view on the attachment list.
        return new ArrayList<>(attachments.subList(Math.min(start, end), end));
    }

    /**
     * No subject, no text and no attachment.
     */
    public boolean isEmpty() {
        // A subject or text made only of white space counts as empty.
        return CountFormatter.isBlank(subject) && CountFormatter.isBlank(getText().getText())
                && getAttachments().isEmpty();
    }

    /**
     * Why the article cannot be saved yet, or null when it can: a board must be chosen, the
     * subject must not be blank, and the body needs text or an attachment.
     */
    public String getValidationError() {
        // Only the first failing check is reported: board, then subject, then body.
        if (menuId == NO_MENU_ID) {
            return GlinkSdk.getString(R.string.write_no_menu_error);
        }
        if (CountFormatter.isBlank(subject)) {
            return GlinkSdk.getString(R.string.write_no_subject_error);
        }
        if (CountFormatter.isBlank(getText().getText()) && getAttachments().isEmpty()) {
            return GlinkSdk.getString(R.string.write_no_content_error);
        }
        return null;
    }

    /**
     * The body for the domestic API (jSonResolvedArticle).
     */
    public String getJsonResolvedArticle() {
        return ContentParser.toResolvedJson(contents);
    }

    /**
     * The body for the global API (contents).
     */
    public String getJsonContents() {
        return ContentParser.toJson(contents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel exactly.
        dest.writeInt(menuId);
        dest.writeInt(articleId);
        dest.writeString(subject);
        dest.writeInt(columnCount);
        dest.writeInt(contents.size());
        for (Content content : contents) {
            content.writeToParcel(dest);
        }
    }

    public static final Creator<WritingArticle> CREATOR = new Creator<WritingArticle>() {
        @Override
        public WritingArticle createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so menuId is read before articleId, as they
            // were written.
            WritingArticle article = new WritingArticle(source.readInt(), source.readInt());
            article.subject = source.readString();
            article.columnCount = source.readInt();
            // Drops the empty Text the constructor added; the parcel's own contents bring the Text
            // for index 0.
            article.contents.clear();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                article.contents.add(Content.readFromParcel(source));
            }
            return article;
        }

        @Override
        public WritingArticle[] newArray(int size) {
            return new WritingArticle[size];
        }
    };

    public static class Builder {
        private final WritingArticle article;

        Builder(int menuId, int articleId) {
            article = new WritingArticle(menuId, articleId);
        }

        public Builder setSubject(String subject) {
            article.setSubject(subject);
            return this;
        }

        /**
         * The text of the body.
         */
        public Builder setContent(String content) {
            article.getText().setText(content);
            return this;
        }

        /**
         * Attaches the image at the given address (a content or file URI, or a file path), as
         * Glink.startImageWrite passes it.
         */
        public Builder setImageUri(String imageUri) {
            // A null or empty address attaches nothing.
            if (!TextUtils.isEmpty(imageUri)) {
                article.addAttachment(new ImageAttachment(toUri(imageUri)));
            }
            return this;
        }

        /**
         * Attaches the video at the given address (a content or file URI, or a file path), as
         * Glink.startVideoWrite passes it.
         */
        public Builder setVideoUri(String videoUri) {
            if (!TextUtils.isEmpty(videoUri)) {
                article.addAttachment(new VideoAttachment(toUri(videoUri)));
            }
            return this;
        }

        public WritingArticle build() {
            return article;
        }

        private static Uri toUri(String address) {
            Uri uri = Uri.parse(address);
            return uri.getScheme() == null ? Uri.fromFile(new File(address)) : uri;
        }
    }
}

/*
 * Round-trips an article body through WritingArticle and ContentParser in two forms. The global
 * form is a JSON list of typed items, or plain text when the body is not JSON. The domestic form
 * is a list of ResolvedArticle entries, each carrying an HTML tag and a media type. Items of a
 * type the parser does not take are dropped, so the parsed lists here are shorter than the input.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.naver.glink.android.sdk.api.Responses.Property.ResolvedArticle;
import com.naver.glink.android.sdk.ui.write.model.Content;
import com.naver.glink.android.sdk.ui.write.model.ContentParser;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.ui.write.model.Text;
import com.naver.glink.android.sdk.ui.write.model.VideoAttachment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The two forms an article body takes on the servers, as the article and write screens read and write them. */
@RunWith(RobolectricTestRunner.class)
public class ContentParserTest {
    /**
     * The text holds <, &, a double quote and a newline, which are the characters the HTML form
     * must escape.
     */
    private static final String TEXT = "1 < 2 & \"quoted\"\nsecond line";

    @Test
    public void globalContentsAreAJsonListOrPlainText() {
        WritingArticle article = WritingArticle.builder(3, -1).setContent(TEXT).build();
        // The built JSON parses back to a single Text equal to the input.
        List<Content> parsed = ContentParser.parse(article.getJsonContents());
        assertEquals(TEXT, ((Text) parsed.get(0)).getText());

        // Three items go in and two come out, because the poll item has no matching content type.
        parsed = ContentParser.parse("[{\"type\":\"image\",\"url\":\"http://h/a.png\",\"width\":40,\"height\":30},"
                + "{\"type\":\"video\",\"videoId\":\"V1\",\"thumbnail\":\"http://h/t.png\"},{\"type\":\"poll\"}]");
        assertEquals(2, parsed.size());
        assertEquals("http://h/a.png", ((ImageAttachment) parsed.get(0)).getImageUri().toString());
        assertEquals(40, ((ImageAttachment) parsed.get(0)).getWidth());
        assertEquals("V1", ((VideoAttachment) parsed.get(1)).getVideoCode());

        // A body that is not valid JSON becomes one Text holding it unchanged.
        assertEquals("Not JSON [", ((Text) ContentParser.parse("Not JSON [").get(0)).getText());
        assertTrue(ContentParser.parse("").isEmpty());
    }

    @Test
    public void domesticResolvedArticlesCarryEscapedHtml() {
        WritingArticle article = WritingArticle.builder(3, -1).setContent(TEXT).build();
        // The TypeToken keeps the element type of the list, which a plain List.class would lose.
        List<ResolvedArticle> resolved = new Gson().fromJson(article.getJsonResolvedArticle(), new TypeToken<List<ResolvedArticle>>() { }.getType());
        // The escapes here are < to &lt;, & to &amp;, a double quote to &quot; and the newline to
        // <br>.
        assertEquals("1 &lt; 2 &amp; &quot;quoted&quot;<br>second line", resolved.get(0).htmlTag);
        // Parsing reverses the escaping and returns the original text.
        assertEquals(TEXT, ((Text) ContentParser.parse(resolved).get(0)).getText());

        // Type "I" becomes an image whose uri is the thumbnail, and "M" becomes a video. Type "X"
        // is dropped, which leaves two items.
        resolved = new Gson().fromJson("[{\"mediaType\":\"I\",\"htmlTag\":\"<img>\",\"thumbnail\":\"http://h/a.png\"},"
                + "{\"mediaType\":\"M\",\"htmlTag\":\"<video>\"},{\"mediaType\":\"X\"}]", new TypeToken<List<ResolvedArticle>>() { }.getType());
        List<Content> parsed = ContentParser.parse(resolved);
        assertEquals(2, parsed.size());
        assertEquals("http://h/a.png", ((ImageAttachment) parsed.get(0)).getImageUri().toString());
        assertTrue(parsed.get(1) instanceof VideoAttachment);
    }
}

package com.naver.glink.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.naver.glink.android.sdk.example.Screens;

import org.junit.After;
import org.junit.Before;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the start, settings and browsing tests: a log of the requests the SDK sends, the
 * screen on top, taps.
 */
public abstract class StartTestBase extends SdkTestBase {
    /** Every URL the SDK asked for, as HttpURLConnection hands it to the cookie handler. */
    protected final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void logRequests() {
        // HttpURLConnection asks the default cookie handler before every request, so logging here
        // catches every URL. It returns no cookies and stores none.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                requests.add(uri.toString());
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
    }

    @After
    public void stopLogging() {
        // Cleared so a later test's requests are not added to this test's list.
        CookieHandler.setDefault(null);
    }

    /** How many requests went to a URL holding the text. */
    protected int sent(String text) {
        int n = 0;
        // Iterating a synchronized list needs its lock held; network threads add to it meanwhile.
        synchronized (requests) {
            for (String url : requests) {
                n += url.contains(text) ? 1 : 0;
            }
        }
        return n;
    }

    /** The screen on top of the tab area (the last tab content or pushed screen added). */
    protected View top() {
        ViewGroup contents = (ViewGroup) screen().findViewById(R.id.tab_contents);
        return contents.getChildAt(contents.getChildCount() - 1);
    }

    protected boolean topShows(String text) {
        return screen() != null && Screens.texts(top()).contains(text);
    }

    /** The article's page is loaded in the web view of the screen on top (domestic articles). */
    protected boolean topShowsArticle(int articleId) {
        WebView page = screen() == null ? null : Screens.find(top(), WebView.class);
        // String.valueOf turns a missing URL into "null". The "?" keeps article 1 from matching
        // "/articles/12?...".
        return page != null && String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/articles/" + articleId + "?");
    }

    /** The tab button at that place of the tab bar (home, notice, event, menu, profile). */
    protected View tab(int index) {
        return ((ViewGroup) screen().findViewById(R.id.tabs_view)).getChildAt(index);
    }

    /** A finger put down and lifted at the same spot of the view. */
    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both points are (5, 5) in the view's own coordinates. The finger lifts 50 ms later,
        // short enough to count as a tap.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /** Taps the row of the list that shows the text. */
    protected static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(text)) {
                // A child's index counts from the first visible row. With row 3 at the top, child
                // 2 is position 5.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}

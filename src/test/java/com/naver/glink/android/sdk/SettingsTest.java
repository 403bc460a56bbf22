/*
 * Robolectric tests of the SDK's static Glink settings: global initialising and its connections
 * lookup, the channel code, both theme colour forms, the transparency bar, the X button,
 * popBackStack and the Android helpers. Each test sets something through Glink, opens a screen,
 * and waits with until for the screen on top to show text. It can also count requests logged by
 * StartTestBase through sent. The global tests seed a community with seedGlobal. The colour and
 * board helpers read what the views draw now, and widgetShown looks through the views
 * Robolectric's window manager holds over the game.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.example.Screens;
import com.naver.glink.android.sdk.stub.Community;
import com.naver.glink.android.sdk.stub.CommunityServer;
import com.naver.glink.android.sdk.ui.floating.WidgetFloatingLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Initialising, channel code, theme, the settings the screens obey, screen state and the utilities. */
public class SettingsTest extends StartTestBase {

    /** A global community: its channels, a board and an article. */
    private static void seedGlobal(Community community) {
        // The two channels carry codes "en" and "ja", which the channel label shows as "CH.
        // English" and "CH. Japanese".
        community.addCafe(CAFE_ID, "Global Community");
        community.addChannel(CAFE_ID, 7, "en", "English");
        community.addChannel(CAFE_ID, 8, "ja", "Japanese");
        community.addBoard(CAFE_ID, 5, "World talk");
    }

    /** The colour a view's (state list) background draws now. */
    private static int color(Drawable background) {
        // getCurrent returns the drawable for the view's present state; the cast throws if that
        // drawable is not a plain colour.
        return ((ColorDrawable) background.getCurrent()).getColor();
    }

    private boolean widgetShown() {
        // Robolectric's window manager shadow lists every view added over the game's window, and
        // the floating widget is one of them.
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof WidgetFloatingLayout && view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private static TextView boardName(ListView boards, String name) {
        // Only the rows laid out now are searched, not the whole adapter, and an AssertionError is
        // thrown when none shows the name.
        for (int i = 0; i < boards.getChildCount(); i++) {
            TextView view = boards.getChildAt(i).findViewById(R.id.name);
            if (view != null && name.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no board " + name);
    }

    @Test
    public void initGlobalSendsTheLaterRequestsToTheHostTheConnectionsAnswerNames() throws Exception {
        // The resource setting's port answers only the connections call; it names another server.
        int port = Uri.parse(game.getString(R.string.glink_api_url)).getPort();
        // Stopping the default server frees its port for the connections stub below.
        server.stop();
        // Port 0 lets the system choose a free port, and baseUrl then gives the real one.
        CommunityServer named = CommunityServer.start(0);
        seedGlobal(named.community());
        HttpServer connections = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The url entry points at port 9, while the ssl entry names the second server; the test
        // expects the SDK's API URL to become that server.
        byte[] answer = ("{\"connection\":{\"apis\":{\"url\":\"http://127.0.0.1:9\",\"ssl\":\"" + named.baseUrl()
                + "\"}}}").getBytes(StandardCharsets.UTF_8);
        // Only the connections path is answered on this port, so menus can load only if later
        // calls move to the named server.
        connections.createContext("/gpop/v1/connections.json", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        connections.start();
        try {
            Glink.initGlobal(game, "global-client", CAFE_ID, "en");
            // Requests sent before the answer arrives still go to the resource setting's host.
            until(() -> named.baseUrl().equals(GlinkSdk.getConfig().servers.apiUrl));
            Glink.startMenu(game);
            // The channel label follows its own channels answer.
            until(() -> topShows("World talk") && topShows("CH. English"));
            // The log counts URLs that went to the named server's menus path.
            assertTrue(sent(named.baseUrl() + "/plug/menus") > 0);
        } finally {
            // The stub and the server are stopped in finally, so a failed wait does not leave the
            // port bound for later tests.
            connections.stop(0);
            named.stop();
        }
    }

    @Test
    public void theChannelCodeChoosesTheGlobalChannel() {
        seedGlobal(community);
        // Initialising with "en" picks the English channel, and getChannelCode reports it back.
        Glink.initGlobal(game, "global-client", CAFE_ID, "en");
        Glink.startMenu(game);
        until(() -> topShows("CH. English"));
        assertEquals("en", Glink.getChannelCode());
        Glink.stop(game);

        // A channel set between two screens takes effect on the next start, and its code is sent
        // as cafeLangCode.
        Glink.setChannelCode("ja");
        assertEquals("ja", Glink.getChannelCode());
        Glink.startMenu(game);
        until(() -> topShows("CH. Japanese"));
        assertTrue(sent("cafeLangCode=ja") > 0);
    }

    @Test
    public void initAgainWhileShownClosesTheScreen() {
        Glink.startMenu(game);
        until(() -> topShows("Free talk"));
        // Calling init again while a screen is shown closes it, and the SDK can still be opened
        // afterwards.
        Glink.init(game, "example-client", "example-secret", CAFE_ID);
        until(() -> !Glink.isShowGlink(game));
        Glink.startMenu(game);
        until(() -> topShows("Free talk"));
    }

    @Test
    public void bothThemeFormsColourTheTabsAndButtons() {
        // With one colour, the tab bar keeps 0xff44484e, the selected menu tab (index 3) takes red
        // and the home tab stays dark.
        Glink.setThemeColor("#ff0000");
        Glink.startMenu(game, FREE);
        until(() -> topShows("There are no posts yet."));
        assertEquals(0xff44484e, ((ColorDrawable) screen().findViewById(R.id.tabs_view).getBackground()).getColor());
        assertEquals(0xffff0000, color(tab(3).getBackground()));
        assertEquals(0xff44484e, color(tab(0).getBackground()));
        Glink.stop(game);

        // With two colours, the first fills the selected tab and the second fills the tab bar and
        // the unselected tabs.
        Glink.setThemeColor("#00ff00", "#0000ff");
        Glink.startMenu(game, FREE);
        until(() -> topShows("There are no posts yet."));
        assertEquals(0xff0000ff, ((ColorDrawable) screen().findViewById(R.id.tabs_view).getBackground()).getColor());
        assertEquals(0xff00ff00, color(tab(3).getBackground()));
        assertEquals(0xff0000ff, color(tab(1).getBackground()));
        top().findViewById(R.id.search).performClick();
        until(() -> topShows("No recent searches."));
        // The search button in the empty view takes the theme colour once the search field holds
        // text.
        View searchButton = top().findViewById(android.R.id.empty).findViewById(R.id.search);
        Screens.find(top().findViewById(android.R.id.empty), EditText.class).setText("x");
        assertEquals(0xff00ff00, color(searchButton.getBackground()));
        ListView boards = (ListView) screen().findViewById(R.id.menus_list_view);
        // The open board's name takes the selected colour while other boards stay black.
        assertEquals(0xff00ff00, boardName(boards, "Free talk").getCurrentTextColor());
        assertEquals(0xff000000, boardName(boards, "Notice").getCurrentTextColor());
    }

    @Test
    public void setTransparentableShowsOrHidesTheTransparencyBar() {
        Glink.startHome(game);
        until(() -> screen() != null);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.transparent_seekbar).getVisibility());
        Glink.stop(game);

        // Turning transparency off makes the bar INVISIBLE rather than GONE, so it still takes its
        // space.
        Glink.setTransparentable(game, false);
        Glink.startHome(game);
        until(() -> screen() != null);
        assertEquals(View.INVISIBLE, screen().findViewById(R.id.transparent_seekbar).getVisibility());
    }

    @Test
    public void theXButtonHidesABoardListUnlessSetToClose() {
        // The listeners log in order, showing that hiding by X counts as a stop and showing again
        // counts as a start.
        final List<String> events = new ArrayList<>();
        Glink.setOnSdkStartedListener(() -> events.add("started"));
        Glink.setOnSdkStoppedListener(() -> events.add("stopped"));
        Glink.startMenu(game, FREE);
        until(() -> topShows("There are no posts yet."));

        screen().findViewById(R.id.close).performClick();
        until(() -> widgetShown());
        // The root dialog fragment stays attached under its tag; only its dialog is hidden while
        // the widget stands in.
        DialogFragment root = (DialogFragment) game.getFragmentManager().findFragmentByTag("glink.root.fragment");
        assertFalse(root.getDialog().isShowing());
        Glink.startHome(game);
        until(() -> root.getDialog().isShowing() && !widgetShown());
        assertEquals(List.of("started", "stopped", "started"), events);
        Glink.stop(game);
        until(() -> !Glink.isShowGlink(game));

        // With the close type set, the same X button ends the SDK instead of showing the widget.
        Glink.setXButtonTypeClose(game, true);
        Glink.startMenu(game, FREE);
        until(() -> topShows("There are no posts yet."));
        screen().findViewById(R.id.close).performClick();
        until(() -> !Glink.isShowGlink(game));
    }

    /** Going back a screen is in HomeTest's tab test. */
    @Test
    public void popBackStackOnTheFirstScreenClosesTheSdk() {
        Glink.startMenu(game);
        until(() -> topShows("Free talk"));
        // On the first screen there is nothing to go back to, so popping the back stack closes the
        // SDK.
        Glink.popBackStack(game);
        until(() -> !Glink.isShowGlink(game));
    }

    @Test
    public void androidVersionAndPermissions() {
        assertEquals(Build.VERSION.SDK_INT, Glink.getAndroidVersion());
        assertFalse(Glink.checkPermission(game, Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Glink.checkPermission(game, Manifest.permission.CAMERA));
        // A null activity gives false even though the permission has been granted.
        assertFalse(Glink.checkPermission(null, Manifest.permission.CAMERA));
    }
}

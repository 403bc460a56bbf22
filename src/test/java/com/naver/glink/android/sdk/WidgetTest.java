/*
 * Robolectric tests of the floating widget that the SDK puts over the game's window. They cover
 * its menu items, screen recording, the direction the menu opens in, and CaptureConfig's settings.
 * The widget and its menu are found through the overlay views held by Robolectric's window manager
 * shadow. Fake MotionEvents are dispatched to them directly, and the main looper is run forward so
 * slides, animations and delayed work finish. Before each test gameScreen stores the display size
 * that placement reads, and after each test closeMenu hides any open menu, because the SDK keeps
 * it across tests.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.github.clans.fab.AbsFloatingActionMenu;
import com.naver.glink.android.sdk.example.ExampleGameActivity;
import com.naver.glink.android.sdk.example.Screens;
import com.naver.glink.android.sdk.ui.capture.CaptureConfig;
import com.naver.glink.android.sdk.ui.capture.ScreenRecorder;
import com.naver.glink.android.sdk.ui.floating.FloatingController;
import com.naver.glink.android.sdk.ui.floating.WidgetFloatingLayout;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class WidgetTest extends SdkTestBase {

    /** The screen size that the widget and the recording read is kept from the last SDK screen. */
    @Before
    public void gameScreen() {
        Point size = new Point();
        // With the test qualifiers, the placement checks below treat 800 and 1600 as the right and
        // bottom edges.
        game.getWindowManager().getDefaultDisplay().getSize(size);
        ViewSize.setScreenSize(size);
    }

    /** A menu left open would outlive the test: the SDK lets one menu open at a time. */
    @After
    public void closeMenu() {
        FloatingController.getInstance().hide();
        // Running the looper after hiding lets the menu's removal finish before the next test
        // starts.
        settle();
    }

    /** Views that the SDK put over the game's window. */
    private List<View> overGame() {
        // Idling first carries out pending window additions and removals, so the list shows the
        // state after the last action.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private WidgetFloatingLayout widget() {
        // The first overlay that is a WidgetFloatingLayout is returned, or null when the widget is
        // gone.
        for (View view : overGame()) {
            if (view instanceof WidgetFloatingLayout) {
                return (WidgetFloatingLayout) view;
            }
        }
        return null;
    }

    private static WindowManager.LayoutParams place(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** A finger on the screen at (x, y), millis after it went down. */
    private static void touch(View view, int action, long millis, int x, int y) {
        // The down time is 0 and the event time is millis, so the gap between events is what the
        // widget sees as the press length.
        MotionEvent event = MotionEvent.obtain(0, millis, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick drag: down at the first point, moved to the second and let go there. */
    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        // When both points are the same, this is a tap; openMenu uses it that way.
        touch(view, MotionEvent.ACTION_DOWN, 0, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, 10, toX, toY);
        touch(view, MotionEvent.ACTION_UP, 20, toX, toY);
    }

    /** Lets the widget slide to its edge (on a timer of its own) and settle there. */
    private void slide(View widget) {
        View button = widget.findViewById(R.id.btremove);
        // The remove button's animation starting marks the slide's start, which runs on the
        // widget's own timer, before the looper is run forward.
        until(() -> button.getAnimation() != null);
        settle();
    }

    /** Runs what the main thread has for the next two seconds: animations, delayed work. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the widget and waits until the menu has opened with its items' icons; returns the menu. */
    private View openMenu() {
        Glink.startWidget(game);
        settle();
        WindowManager.LayoutParams at = place(widget());
        // A tap 20 px inside the widget's top-left corner opens the menu.
        drag(widget(), at.x + 20, at.y + 20, at.x + 20, at.y + 20);
        View menu = menu(game);
        for (int item : new int[]{R.id.float_item_cafe, R.id.float_item_write, R.id.float_item_capture}) {
            // Each item's icon is loaded by Glide, and the wait ends only when all three requests
            // have completed.
            until(() -> imageLoaded(menu.findViewById(item)));
        }
        return menu;
    }

    private static View menu(Activity activity) {
        settle();
        // The menu is the dialog fragment under this tag, and its view holds the items.
        DialogFragment menu = (DialogFragment) activity.getFragmentManager().findFragmentByTag("glink.floating.menu");
        return menu.getView();
    }

    /** The menu opened at a touch point over the game: the direction it opens in; then closed. */
    private static int openDirectionAt(Activity activity, int x, int y) {
        Glink.startWidget(activity);
        settle();
        // The controller's click is given the touch point directly, with no view.
        FloatingController.getInstance().onClick(null, x, y);
        View menu = menu(activity);
        int direction = ((AbsFloatingActionMenu) menu.findViewById(R.id.float_menu)).getOpenDirection();
        // Clicking the menu's root closes it, so the next call can open a fresh one.
        menu.performClick();
        return direction;
    }

    @Test
    public void startWidgetPutsTheWidgetOverTheGameAndStopOrItsRemoveButtonTakesItAway() {
        Glink.startWidget(game);
        assertNotNull(widget());
        Glink.stopWidget(game);
        assertNull(widget());

        Glink.startWidget(game);
        WidgetFloatingLayout widget = widget();
        int views = overGame().size();
        // The widget sits at (0, 800), so (20, 820) is on it; a move 500 ms later counts as a long
        // press.
        touch(widget, MotionEvent.ACTION_DOWN, 0, 20, 820);
        touch(widget, MotionEvent.ACTION_MOVE, 500, 30, 830);
        // The remove button comes in as one more overlay at index views.
        assertEquals("the long press shows the remove button", views + 1, overGame().size());
        WindowManager.LayoutParams remove = place(overGame().get(views));
        // Letting go over the remove button's centre takes away both the widget and the button,
        // leaving one view fewer than before.
        touch(widget, MotionEvent.ACTION_UP, 600, remove.x + remove.width / 2, remove.y + remove.height / 2);
        assertNull(widget());
        assertEquals(views - 1, overGame().size());
    }

    @Test
    public void theWidgetComesBackWhenTheSdkScreenClosesOnlyWhenSetSo() {
        Glink.showWidgetWhenUnloadSdk(game, true);
        Glink.startWidget(game);
        Glink.startMenu(game);
        until(() -> shows("Free talk"));
        // The widget is hidden while an SDK screen is shown.
        assertNull(widget());
        Glink.stop(game);
        until(() -> !Glink.isShowGlink(game));
        assertNotNull(widget());

        Glink.showWidgetWhenUnloadSdk(game, false);
        Glink.startMenu(game);
        until(() -> shows("Free talk"));
        Glink.stop(game);
        until(() -> !Glink.isShowGlink(game));
        assertNull(widget());
    }

    @Test
    public void aDraggedWidgetSnapsToTheNearerEdgeAndComesBackThere() {
        Glink.startWidget(game);
        WidgetFloatingLayout widget = widget();
        // The widget starts at the left edge, halfway down the 1600 px screen.
        assertEquals(0, place(widget).x);
        assertEquals(800, place(widget).y);

        // Dropped at x 620, in the right half, the widget snaps right; its top becomes 320 - 20 =
        // 300 because the grab point was 20 px below the top.
        drag(widget, 20, 820, 620, 320);
        slide(widget);
        assertEquals(800 - widget.findViewById(R.id.btremove).getWidth(), place(widget).x);
        assertEquals(300, place(widget).y);
        Glink.stopWidget(game);
        Glink.startWidget(game);
        widget = widget();
        // After a restart the widget comes back at the remembered edge and height, using the
        // normal widget size.
        int size = game.getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
        assertEquals(800 - size, place(widget).x);
        assertEquals(300, place(widget).y);

        // Dropped at x 380 with y 2000, it snaps left and is held at 1600 - size instead of going
        // off the bottom.
        drag(widget, 780, 320, 380, 2000);
        slide(widget);
        assertEquals(0, place(widget).x);
        assertEquals("held above the bottom", 1600 - size, place(widget).y);
    }

    @Test
    public void theMenuCafeItemOpensTheSdkHome() {
        // One banner in the stub means the home's banner pager must end with exactly one page.
        community.addBanner(CAFE_ID, true, server.baseUrl() + "/files/banner.png", "I");
        openMenu().findViewById(R.id.float_item_cafe).performClick();
        until(() -> {
            ViewPager banners = screen() == null ? null : Screens.find(screen(), ViewPager.class);
            return banners != null && banners.getAdapter() != null && banners.getAdapter().getCount() == 1;
        });
    }

    @Test
    public void theMenuWriteItemOpensTheWriteScreen() {
        List<Boolean> loggedIn = new ArrayList<>();
        Glink.login(game, loggedIn::add);
        until(() -> !loggedIn.isEmpty());
        // The writer is created with the login's access token, so the server takes the logged-in
        // player as that member.
        community.createUser(WRITER, OAuthLogin.getInstance().getAccessToken(game));
        openMenu().findViewById(R.id.float_item_write).performClick();
        until(() -> shows("Select a board"));
    }

    @Test
    public void theMenuCaptureItemTellsTheGame() {
        List<String> heard = new ArrayList<>();
        Glink.setOnWidgetScreenshotClickListener(() -> heard.add("capture"));
        openMenu().findViewById(R.id.float_item_capture).performClick();
        assertEquals(1, heard.size());
    }

    @Test
    public void theMenuVideoItemShownWhenSetRecordsTheScreenAfterConsent() {
        View menu = openMenu();
        // The video item is hidden until recording is turned on.
        assertEquals(View.GONE, menu.findViewById(R.id.float_item_video).getVisibility());
        menu.performClick();

        List<String> recorded = new ArrayList<>();
        Glink.setOnRecordFinishListener(recorded::add);
        Glink.setUseVideoRecord(game, true);
        View video = openMenu().findViewById(R.id.float_item_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(game).getNextStartedActivityForResult();
        // The started intent must go to the same component as the platform's screen-capture
        // consent intent.
        Intent asked = game.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        assertEquals(asked.getComponent(), consent.intent.getComponent());
        Bundle given = new Bundle();
        // A result carrying a projection binder stands for the user's consent, after which
        // recording starts.
        given.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(game).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(given));
        assertTrue(ScreenRecorder.isRecording());

        openMenu().findViewById(R.id.float_item_video).performClick();
        // A second click stops the recording and hands the listener one path to a movie file named
        // NCR with a date and a time.
        assertFalse(ScreenRecorder.isRecording());
        assertEquals(1, recorded.size());
        assertTrue(recorded.get(0), recorded.get(0).matches(".*/Movies/NCR_\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void theMenuOpensAwayFromTheScreenHalfOfTheTouch() {
        // Directions are 0 up, 1 down, 2 left, 3 right; in portrait the half of the height
        // decides, for example 1200 of 1600 is the lower half, so the menu opens up.
        assertEquals("up from the lower half", 0, openDirectionAt(game, 100, 1200));
        assertEquals("down from the upper half", 1, openDirectionAt(game, 700, 300));

        // In a new landscape activity, the half of the width decides instead, so 1200 of 1600
        // opens to the left.
        RuntimeEnvironment.setQualifiers("w1600dp-h800dp-land");
        Activity wide = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        assertEquals("left from the right half", 2, openDirectionAt(wide, 1200, 100));
        assertEquals("right from the left half", 3, openDirectionAt(wide, 300, 700));
    }

    @Test
    public void captureConfigKeepsListedSettingsScalesTheBitrateAndRoundsTheVideoSizeUpTo16() {
        CaptureConfig high = new CaptureConfig(CaptureConfig.RESOLUTION_HIGH, CaptureConfig.BITRATE_HIGH);
        CaptureConfig medium = new CaptureConfig(CaptureConfig.RESOLUTION_MEDIUM, CaptureConfig.BITRATE_MEDIUM);
        CaptureConfig low = new CaptureConfig(CaptureConfig.RESOLUTION_LOW, CaptureConfig.BITRATE_HIGH);
        assertEquals(720, high.getResolution());
        assertEquals(4000000, high.getBitrate());
        assertEquals(1540000, medium.getBitrate());
        assertEquals(360, low.getResolution());
        // Low resolution with the high bitrate gets 2000000, half of 4000000, as 360 is half of
        // 720.
        assertEquals(2000000, low.getBitrate());
        assertEquals(30, low.getFrameRate());
        for (CaptureConfig unlisted : new CaptureConfig[]{new CaptureConfig(1080, CaptureConfig.BITRATE_HIGH),
                new CaptureConfig(CaptureConfig.RESOLUTION_HIGH, 3000000)}) {
            // Settings off the lists fall back to 480 and 1540000, the medium values.
            assertEquals(480, unlisted.getResolution());
            assertEquals(1540000, unlisted.getBitrate());
        }

        ViewSize.setScreenSize(new Point(1080, 1920));
        // On a 1080 by 1920 screen, medium scales to 480 by 853.3, and the height is rounded up to
        // 864, the next multiple of 16.
        assertEquals(new Point(480, 864), medium.getVideoSize());
        // Low gives 360 by 640, and the width is rounded up to 368, since 640 is already a
        // multiple of 16.
        assertEquals(new Point(368, 640), low.getVideoSize());
    }
}

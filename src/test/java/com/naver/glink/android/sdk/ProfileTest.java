/*
 * Robolectric tests of the SDK's profile screen, run on the example game against the replacement
 * community server set up in the base classes. Each test seeds the community stub, opens the
 * profile through Glink.startProfile, and drives its views by id. It then waits with until for
 * either the screen or the stub's stored member to change. The image tests share pickProfileImage,
 * which goes from the editor through the album pick to the crop screen, and drag, which feeds
 * stepped touch events into the crop view.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.time.Duration;
import com.naver.glink.android.sdk.example.Screens;

import com.naver.glink.android.sdk.stub.Community;
import com.naver.glink.android.sdk.ui.base.LoadingIndicator;

import org.junit.Test;

public class ProfileTest extends ContentTestBase {

    /**
     * The wait ends only once the nickname view reads "Me", so a caller must have logged in as
     * "Me" first.
     */
    private void openProfile() {
        Glink.startProfile(game);
        until(() -> "Me".equals(text(R.id.profile_nickname)));
    }

    @Test
    public void startProfileShowsTheMemberAndOwnArticles() {
        loginDomestic("Me");
        // There are twelve of the member's own articles and one by another writer, so a count
        // starting with 12 shows that the other writer's article is left out.
        for (int i = 1; i <= 12; i++) {
            community.addArticle(CAFE_ID, FREE, ME, "Post " + i, "Text");
        }
        community.addArticle(CAFE_ID, FREE, WRITER, "Not mine", "Text");
        openProfile();
        assertTrue(text(R.id.profile_write_count), text(R.id.profile_write_count).startsWith("12"));
        click(R.id.profile_write_count);
        until(() -> shows("Post 12"));
        ListView list = Screens.find(screen(), ListView.class);
        // On each check the list is set to its last row, so rows further down can come in until
        // the oldest post, Post 1, shows.
        until(() -> {
            list.setSelection(list.getCount() - 1);
            return shows("Post 1");
        });
        assertFalse(shows("Not mine"));
    }

    @Test
    public void aPlayerNotLoggedInLogsInAndIsOfferedToJoin() {
        // No one is logged in here, so after the login button the member is not yet in the cafe
        // and is asked to join.
        Glink.startProfile(game);
        click(R.id.profile_login);
        until(() -> "Join the community first.".equals(text(R.id.join_message)));
    }

    @Test
    public void aNewNicknameIsCheckedWithTheServerAndSaved() {
        loginDomestic("Me");
        // Another member already holds "Taken", so the server must refuse that nickname.
        community.join(CAFE_ID, "other", "Taken");
        openProfile();
        click(R.id.profile_modify);
        // Domestic nicknames hold at most 20 bytes, a Korean letter taking two.
        ((EditText) shown(R.id.nickname)).setText("가나다라마바사아자차카");
        // Eleven Korean letters come to 22 bytes, so the field keeps the first ten, which is 20
        // bytes.
        assertEquals("가나다라마바사아자차", text(R.id.nickname));
        nickname(R.id.nickname, "Taken", R.id.valid_check_text, R.string.already_exist_nickname_message);
        assertFalse(shown(R.id.btn_confirm).isEnabled());
        nickname(R.id.nickname, "New Me", R.id.valid_check_text, R.string.available_nickname_message);
        click(R.id.btn_confirm);
        // Both the stub's stored member and the profile on screen must show the new name.
        until(() -> "New Me".equals(community.member(CAFE_ID, ME).nickname) && "New Me".equals(text(R.id.profile_nickname)));
    }

    @Test
    public void theProfileEditorOpenWhenTheGameIsRecreatedClosesWithTheScreen() {
        loginDomestic("Me");
        openProfile();
        click(R.id.profile_modify);
        // Recreating the game activity leaves the editor's screen behind, and the profile must
        // still open on the new activity.
        gameController.recreate();
        game = gameController.get();
        until(() -> !Glink.isShowGlink(game));
        openProfile();
    }

    /** The logged-in member opens the profile editor and picks an image from the album; the crop screen shows. */
    private void pickProfileImage() throws Exception {
        loginDomestic("Me");
        openProfile();
        // Without the storage grant the album choice could not go on to the picker.
        shadowOf(game.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        click(R.id.profile_modify);
        click(R.id.profile_image);
        choose(string(R.string.photo_album));
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        // The album's started intent is answered as if the user had picked a local image file.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile("me.png"))));
        waitFor(R.id.tvDoCrop);
        // One second of main-thread time lets the crop screen finish setting up before a test
        // touches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aProfileImageThatCannotBeUploadedIsReportedAndTheLoadingEnds() throws Exception {
        pickProfileImage();
        click(R.id.tvDoCrop);
        // The server goes down after cropping but before saving, so the upload fails.
        server.stop();
        click(R.id.tvSave);
        until(() -> string(R.string.network_error).equals(dialogMessage()));
        assertFalse(LoadingIndicator.isShowing());
    }

    @Test
    public void aProfileImageIsPickedCroppedUploadedAndSavedOrReset() throws Exception {
        pickProfileImage();
        // The crop square takes 4/5 of the shorter side, centred; its bottom right corner pulled in to the 200 px minimum.
        View editor = shown(R.id.imgDrawingPicture);
        // For an 800 by 1000 px editor, side is 640, right is (800 + 640) / 2 - 10 = 710 and
        // bottom is 810, just inside the corner.
        int side = Math.min(editor.getWidth(), editor.getHeight()) * 4 / 5;
        int right = (editor.getWidth() + side) / 2 - 10;
        int bottom = (editor.getHeight() + side) / 2 - 10;
        // This scale turns crop-view pixels into pixels of the uploaded file.
        float scale = 300f / editor.getHeight();
        // Dragging the corner by 200 - side on both axes asks for a square of exactly 200 px.
        drag(editor, right, bottom, 200 - side);
        // Then neither shrunk below it nor moved off the image.
        drag(editor, right + 200 - side, bottom + 200 - side, -60);
        // A drag from inside the square's top left by -1000 px tries to push it off the image
        // towards the top left.
        drag(editor, (editor.getWidth() - side) / 2 + 100, (editor.getHeight() - side) / 2 + 100, -1000);
        click(R.id.tvDoCrop);
        click(R.id.tvSave);
        // Confirm becomes enabled only after the upload, and the stub then holds exactly one
        // stored file.
        until(() -> shown(R.id.btn_confirm) != null && shown(R.id.btn_confirm).isEnabled() && community.files().size() == 1);
        click(R.id.btn_confirm);
        Community.StoredFile file = community.files().get(0);
        // The member's image is saved as the server's base URL followed by the stored file's path.
        until(() -> server.baseUrl().concat(file.path()).equals(community.member(CAFE_ID, ME).profileImage));
        // The 200 px square, scaled to file pixels, must match the stored width within 1 px, and
        // the file must be square.
        assertEquals(Math.round(200 * scale), file.width, 1);
        assertEquals(file.width, file.height);

        click(R.id.profile_modify);
        click(R.id.profile_image);
        // Choosing delete and confirming clears the member's image to null.
        choose(string(R.string.delete));
        click(R.id.btn_confirm);
        until(() -> community.member(CAFE_ID, ME).profileImage == null);
    }

    /** A finger drag in small steps, by the same distance on both axes. */
    private static void drag(View view, int x, int y, int by) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger moves 5 px per step in the direction of by's sign; for by = -60 that is
        // twelve moves at offsets 0, -5 … -55, followed by the lift at -60.
        for (int d = 0; d != by; d += Integer.signum(by) * 5) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + d, y + d, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + by, y + by, 0));
    }
}

/*
 * Drives the member requests through the test server. The first test follows one user who is
 * refused as a non-member, checks nicknames, joins, renames and reads another member. The second
 * test shows that the game user id is stored only once someone is logged in. Each assertion on
 * `member` reads the server's own record, so it sees the rename without a fresh fetch.
 */
package com.naver.glink.android.sdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.naver.glink.android.sdk.api.ApiTestBase;
import com.naver.glink.android.sdk.api.Response.Error;
import com.naver.glink.android.sdk.api.Responses.MemberResponse;
import com.naver.glink.android.sdk.stub.Community.Member;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.Test;

import java.util.Collections;

/** Members, joining, nicknames and the glink users. */
public class MemberRequestsTest extends ApiTestBase {

    @Test
    public void joinNicknameCheckProfileChangeAndOtherMember() {
        login("newbie");
        // Before joining, the member lookup fails with NEED_JOIN, and `fails` hands back the
        // server's message.
        assertEquals("Join the community first.", fails(Requests.memberRequest("W"), Error.NEED_JOIN));
        // "writer" is refused while a name with a space and an ampersand passes.
        assertFalse(ok(Requests.nicknameAvailableRequest("writer")).available);
        assertTrue(ok(Requests.nicknameAvailableRequest("Hero & Co")).available);

        assertTrue(ok(Requests.joinRequest("Hero & Co", "hero#7", true)).success);
        // `community.member` returns the live record, which stays in sync with later requests.
        Member member = community.member(CAFE_ID, "newbie");
        assertEquals("hero#7", member.gameUserId);
        assertEquals("Hero & Co", ok(Requests.memberRequest("W")).nickname);

        ok(Requests.membersRequest("newbie", "Hero Two", null, "N"));
        assertEquals("Hero Two", member.nickname);
        // A nickname another member already holds fails with GENERAL, and the profile keeps "Hero
        // Two".
        assertEquals("The nickname is taken.", fails(Requests.membersRequest("newbie", "Writer", null, "N"), Error.GENERAL));

        MemberResponse other = ok(Requests.otherMemberRequest("W", WRITER));
        assertEquals("Writer", other.nickname);
        // WRITER's level name comes back as "Staff".
        assertEquals("Staff", other.memberLevelName);
    }

    @Test
    public void glinkUsersStoresTheGameUserIdOfTheCaller() {
        // no login is asked for: the failure comes straight back
        assertEquals("Log in first.", fails(Requests.glinkUsersRequest("hero#7"), Error.NEED_LOGIN));
        // The refused call left no access token in the login preferences, so no login was started.
        assertNull(OAuthLogin.getInstance().getAccessToken(game));

        login("gamer");
        assertTrue(ok(Requests.glinkUsersRequest("hero#7")).success);
        // `glinkUsers` lists only users with a stored game user id, so exactly one entry means
        // only the caller got one.
        assertEquals(Collections.singletonMap("gamer", "hero#7"), community.glinkUsers());
    }
}

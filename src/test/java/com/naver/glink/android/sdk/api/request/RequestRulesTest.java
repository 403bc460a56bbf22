/*
 * Checks the rules that all requests share. The connections and cafe caches are loaded through
 * `load`, which hands a listener to the cache call and waits for its first answer. Other tests
 * cover the sign-in and resend after NEED_LOGIN, an error member in a successful answer, the path
 * prefix switching on domestic login, and the query-string and language helpers.
 */
package com.naver.glink.android.sdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.api.ApiTestBase;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses.ConnectionsResponse;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Response.Error;
import com.naver.glink.android.sdk.api.Responses.CafeResponse;
import com.naver.glink.android.sdk.api.Responses.MemberResponse;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.example.ExampleGameActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Connections, the caches, and the rules every request rests on. */
public class RequestRulesTest extends ApiTestBase {

    /** What a cache's listener got. */
    private <T extends Response> T load(Consumer<RequestListener<T>> call) {
        // The listener may be called on another thread, so its answer is collected here and read
        // only after `until` sees it.
        final List<T> got = new ArrayList<>();
        call.accept(new RequestListener<T>(true) {
            @Override
            public void onFinally(T response, VolleyError error) {
                // Only the response is kept, so on a failure the caller gets whatever response
                // came with the error.
                got.add(response);
            }
        });
        until(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void connectionsAnswerOnceThenFromTheCache() {
        // The first load goes to the server, and all three connection URLs point at its base URL.
        ConnectionsResponse connections = load(l -> CacheRequests.connectionsRequest.execute(game, l));
        assertEquals(server.baseUrl(), connections.connection.apis.getConnection());
        assertEquals(server.baseUrl() + "/login", connections.optional.apis.getLogin());
        assertEquals(server.baseUrl() + "/video", connections.optional.apis.video.get(0));

        // with the server gone the cache still answers; a call without the cache fails
        server.stop();
        // After the server stops, the cache returns the very same object, so nothing was requested
        // or parsed again.
        assertSame(connections, this.<ConnectionsResponse>load(l -> CacheRequests.connectionsRequest.execute(game, l)));
        // The uncached request has to reach the stopped server, so it comes back with an error.
        Answer<ConnectionsResponse> uncached = send(GRequests.connectionsRequest());
        assertFalse(uncached.success);
        assertNotNull(uncached.error);
    }

    @Test
    public void cafeCacheAnswersOnlyTheSameChannelCode() {
        community.addChannel(CAFE_ID, 11, "en", "English");
        community.addChannel(CAFE_ID, 12, "ja", "Japanese");
        Glink.initGlobal(game, ExampleGameActivity.CLIENT_ID, CAFE_ID, "en");
        // With no code given, the load picks channel 11, the one matching the "en" passed to
        // `initGlobal`.
        CafeResponse picked = load(l -> CacheRequests.loadCafeResponse(game, null, l));
        assertEquals(11, picked.channelId);
        // Renaming on the server shows which later loads really went to it.
        cafe.name = "Renamed";
        // The same code "en" is answered from the cache, so the rename is not seen.
        assertSame(picked, this.<CafeResponse>load(l -> CacheRequests.loadCafeResponse(game, "en", l)));
        // A different code fetches again, picks up the rename and switches the stored channel to
        // 12.
        CafeResponse ja = load(l -> CacheRequests.loadCafeResponse(game, "ja", l));
        assertEquals(12, ja.channelId);
        assertEquals("Renamed", ja.cafeName);
        assertEquals(12, CacheRequests.getChannelId());
    }

    @Test
    public void needLoginLogsInAndSendsOnceMore() {
        loginGlobal(WRITER);
        // the server forgets the token that the SDK still holds
        ok(GRequests.logoutRequest());
        // `execute` returns before the answer arrives, so the login the SDK starts can be answered
        // by `signIn` before `await`.
        Answer<MemberResponse> member = execute(GRequests.memberRequest());
        signIn(WRITER);
        assertEquals("Writer", await(member).response.nickname);

        ok(GRequests.logoutRequest());
        member = execute(GRequests.memberRequest());
        // When the sign-in ends without a user, the first NEED_LOGIN error is what the caller
        // gets.
        signIn(null);
        assertEquals(Error.NEED_LOGIN, await(member).response.getError().errorCode);
    }

    @Test
    public void anErrorMemberInA2xxAnswerIsAFailure() {
        String body = "{\"error\":{\"errorCode\":\"GENERAL\",\"errorMessage\":\"Closed for today\"}}";
        // The stored file is served with a 2xx status, so only the error member in the body can
        // turn the answer into a failure.
        String path = community.upload("answer.json", "application/json", body.getBytes()).path();
        // The request is built by hand, a GET of the file's path parsed as a plain Response, so
        // nothing but the body decides the outcome.
        assertEquals("Closed for today", fails(new Request<Response>(Builders.builder(
                com.android.volley.Request.Method.GET, server.baseUrl(), path, null, null, Response.class), Requests.DEFAULT_TIMEOUT_MS), Error.GENERAL));
    }

    @Test
    public void pathFollowsTheDomesticLogin() {
        // Without a domestic login, paths get the /glink_open prefix; after one, they get /glink.
        assertEquals("/glink_open/v1/cafe", Requests.resolvePath("/v1/cafe"));
        assertTrue(login());
        assertEquals("/glink/v1/cafe", Requests.resolvePath("/v1/cafe"));
    }

    @Test
    public void queryStringAndLanguageCode() {
        // A null map gives null, not an empty string.
        assertNull(RequestHelper.makeQueryString(null));
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("query", "a b&c");
        parameters.put("name", "\u00fc");
        // The space becomes "+", "&" becomes %26 and ü becomes its two UTF-8 bytes; the
        // LinkedHashMap keeps the order.
        assertEquals("query=a+b%26c&name=%C3%BC", RequestHelper.makeQueryString(parameters));

        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            // Taiwan gives language and country, while Japan gives the language alone.
            assertEquals("zh_TW", RequestHelper.getLangCode());
            Locale.setDefault(Locale.JAPAN);
            assertEquals("ja", RequestHelper.getLangCode());
        } finally {
            // Restored so later tests in the same JVM see the original locale.
            Locale.setDefault(before);
        }
    }
}

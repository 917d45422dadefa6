/*
 * Drives the ValridexGoogleSignIn plugin through WebLayer, with ShadowCredentialManager answering
 * credential requests one second after they are made. signIn only posts the call.
 * answerAfterTheSheet settles the looper so the request reaches the credential service, then
 * advances the main looper by that second so the answer arrives. The tests cover a token bound to
 * the client id and nonce, refusal of bad input, one pending call at a time, a dismissed sheet and
 * destruction of the activity.
 */
package com.valridex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valridex.mobile.stubs.ShadowCredentialManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValridexGoogleSignInTest {
    /**
     * A client id that does not end this way is refused as not configured.
     */
    private static final String CLIENT_ID = "1234-abc.apps.googleusercontent.com";
    /**
     * 43 characters; dropping the first, leaving 42, makes the plugin refuse it.
     */
    private static final String NONCE = "abcdefghijklmnopqrstuvwxyz_ABCDEFGHIJKLMN-0";
    private final WebLayer web = new WebLayer();

    private String signIn(String clientId, String nonce) throws Exception {
        return web.send("ValridexGoogleSignIn", "signIn", new JSONObject().put("clientId", clientId).put("nonce", nonce));
    }

    /** The user takes a second on the sheet. */
    private JSONObject answerAfterTheSheet(String call) {
        web.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return web.await(call);
    }

    private static String error(JSONObject answer) {
        return answer.optJSONObject("error").optString("message");
    }

    @Test
    public void signInResolvesWithATokenForTheClientAndNonce() throws Exception {
        JSONObject answer = answerAfterTheSheet(signIn(CLIENT_ID, NONCE));
        assertTrue(answer.toString(), answer.optBoolean("success"));
        String token = answer.optJSONObject("data").getString("token");
        // The token's middle part holds the claims; it is base64url-decoded here without any
        // signature being checked.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(NONCE, claims.getString("nonce"));
        assertEquals(CLIENT_ID, claims.getString("aud"));
    }

    @Test
    public void aBadClientIdOrNonceRejectsAtOnce() throws Exception {
        assertEquals("Google sign-in is not configured", error(web.await(signIn("1234-abc.example.com", NONCE))));
        assertEquals("Google sign-in is not configured", error(web.await(signIn(CLIENT_ID, NONCE.substring(1)))));
    }

    @Test
    public void aSecondSignInWhileOneIsPendingRejects() throws Exception {
        String first = signIn(CLIENT_ID, NONCE);
        web.settle();
        // The second call is refused at once, while the first stays unanswered because its second
        // on the sheet has not passed.
        assertEquals("Sign-in already in progress", error(web.await(signIn(CLIENT_ID, NONCE))));
        assertNull(web.answer(first));
    }

    @Test
    public void aDismissedSheetRejectsAsCancelled() throws Exception {
        ShadowCredentialManager.userDismissesTheSheet();
        JSONObject answer = answerAfterTheSheet(signIn(CLIENT_ID, NONCE));
        // A dismissal reaches the web layer as the error code CANCELLED, not as a success.
        assertEquals("CANCELLED", answer.optJSONObject("error").optString("code"));
    }

    @Test
    public void destroyingTheActivityCancelsAPendingSignIn() throws Exception {
        String call = signIn(CLIENT_ID, NONCE);
        web.settle();
        // The looper is never advanced by the sheet's second, so the answer can only come from the
        // activity's destruction.
        web.controller.pause().stop().destroy();
        JSONObject answer = web.await(call);
        assertEquals("Sign-in cancelled", error(answer));
        assertEquals("CANCELLED", answer.optJSONObject("error").optString("code"));
    }
}

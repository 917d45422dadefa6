/*
 * Drives the ValridexAuth plugin through WebLayer against StandInServer, and plays both the
 * browser and Android's link delivery. signIn only posts the call and the plugin starts a browser
 * intent. openInBrowser fetches that start URL and returns the redirect target, and open hands
 * that link back to the activity, which ends the pending call. Session state is read with
 * hasSession, which follows the session cookie held by the WebView's CookieManager.
 */
package com.valridex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.valridex.mobile.stubs.StandInServer;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValridexAuthTest {
    /**
     * The only base URL the plugin accepts for hasSession and signIn, as the tests show: another
     * host, a port or a path is refused.
     */
    private static final String API = "https://api.notes.example";
    private final WebLayer web = new WebLayer();

    @Before
    public void startStandIn() throws Exception {
        StandInServer.start();
        // Capacitor sets a java.net cookie handler on start. A device's HttpURLConnection still shows
        // the app every Set-Cookie header; the JDK's, which this host runs, hides HttpOnly ones
        // while a handler is set. Without one, the host shows them as a device does.
        CookieHandler.setDefault(null);
    }

    /**
     * Posts the call and waits for its answer, which carries success with data or an error object
     * with a message.
     */
    private JSONObject auth(String method, JSONObject options) {
        return web.call("ValridexAuth", method, options);
    }

    private boolean hasSession() throws Exception {
        JSONObject answer = auth("hasSession", new JSONObject().put("apiURL", API));
        assertTrue(answer.toString(), answer.optBoolean("success"));
        // getBoolean throws when the key is missing, so an answer without it fails the test
        // instead of reading as false.
        return answer.optJSONObject("data").getBoolean("hasSession");
    }

    /**
     * Returns only the callback id, since a sign-in stays pending until a callback link, a
     * cancellation or a timeout ends it; tests await it later.
     */
    private String signIn(String provider, String apiURL) throws Exception {
        return web.send("ValridexAuth", "signIn", new JSONObject().put("provider", provider).put("apiURL", apiURL));
    }

    /** The intent that the app started for the browser. */
    private Intent browser() {
        // Settling first runs the main looper's due tasks, so an activity the call starts from
        // there has been recorded; getNextStartedActivity removes the intent it returns, so
        // calling this again gives the next one or null.
        web.settle();
        return shadowOf(web.activity).getNextStartedActivity();
    }

    /** Plays the browser: opens the start URL on the stand-in and returns where it redirects. */
    private static String openInBrowser(Uri start) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(start.toString()).openConnection();
        // Redirects are not followed, so the 302's Location, the callback link, is read instead of
        // fetched.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Delivers a link to the running activity, as Android does for its singleTask activity. */
    private void open(String link) {
        web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private String error(String callbackId) {
        return web.await(callbackId).optJSONObject("error").optString("message");
    }

    @Test
    public void hasSessionFollowsTheSessionCookieAndSignOutClearsIt() throws Exception {
        assertFalse(hasSession());
        // Setting this cookie for API is enough to turn hasSession true, and signOut removes it
        // again.
        CookieManager.getInstance().setCookie(API, "__Secure-better-auth.session_token=abc; Path=/; Secure; HttpOnly");
        assertTrue(hasSession());
        assertTrue(auth("signOut", new JSONObject().put("apiURL", API)).optBoolean("success"));
        assertFalse(hasSession());

        JSONObject other = auth("hasSession", new JSONObject().put("apiURL", "https://other.example"));
        // An API other than API gets an error, not a false answer.
        assertEquals("Session hint unavailable for this API", other.optJSONObject("error").optString("message"));
    }

    @Test
    public void signInRunsThroughTheBrowserToASession() throws Exception {
        String call = signIn("github", API);
        open(openInBrowser(browser().getData()));
        JSONObject answer = web.await(call);
        assertTrue(answer.toString(), answer.optBoolean("success"));
        assertTrue(hasSession());
    }

    @Test
    public void signInOpensTheStartUrlInTheBrowser() throws Exception {
        signIn("google", API + "/");
        Intent browser = browser();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        Uri start = browser.getData();
        assertEquals(API + "/desktop-auth/start", start.buildUpon().clearQuery().toString());
        assertEquals("android", start.getQueryParameter("platform"));
        assertEquals("google", start.getQueryParameter("provider"));
        // Both values are 43 characters, the length of 32 bytes in unpadded base64url (32 × 4 / 3
        // = 42.7, rounded up); a SHA-256 challenge is always 32 bytes.
        assertEquals(43, start.getQueryParameter("state").length());
        assertEquals(43, start.getQueryParameter("code_challenge").length());
    }

    @Test
    public void signInRejectsBadRequestsAtOnce() throws Exception {
        // A provider outside the accepted ones is refused before any browser is opened.
        assertEquals("Could not open browser sign-in. Please try again.", error(signIn("twitter", API)));
        for (String api : new String[] {API + ":8443", API + "/v1", "https://notes.example"}) {
            assertEquals("Mobile browser sign-in requires the Valridex Cloud API", error(signIn("github", api)));
        }
        // None of the refused calls started a browser.
        assertNull(browser());
        signIn("github", API);
        // The first call is still pending, so a second is refused at once and the first stays
        // open.
        assertEquals("A sign-in is already in progress", error(signIn("github", API)));
    }

    @Test
    public void aCallbackWithAnotherStateIsIgnoredAndAnErrorEndsTheCall() throws Exception {
        String call = signIn("github", API);
        String state = browser().getData().getQueryParameter("state");
        open("valridex://auth/callback?state=other&code=abcdefghijklmnopqrstuvwxyz012345");
        // A callback whose state differs from the one sent is dropped, and the call keeps waiting.
        assertNull(web.answer(call));
        open("valridex://auth/callback?state=" + state + "&error=access_denied");
        // An error parameter with the matching state ends the call with a failure.
        assertEquals("Browser sign-in was not completed. Please try again.", error(call));
    }

    @Test
    public void aCodeTheServerRefusesEndsWithoutASession() throws Exception {
        String call = signIn("github", API);
        String state = browser().getData().getQueryParameter("state");
        open("valridex://auth/callback?state=" + state + "&code=abcdefghijklmnopqrstuvwxyz012345");
        assertEquals("Sign-in expired or was rejected. Please try again.", error(call));
        assertFalse(hasSession());
    }

    @Test
    public void returningWithoutACallbackCancelsAndFiveMinutesTimeOut() throws Exception {
        String call = signIn("github", API);
        browser();
        // Pausing and resuming without a link is the user coming back from the browser. The call
        // is not ended right away but after at most half a second of looper time.
        web.controller.pause().resume();
        web.settle();
        assertNull(web.answer(call));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Browser sign-in cancelled. Please try again.", error(call));

        call = signIn("github", API);
        browser();
        // idleFor advances Robolectric's clock, so five minutes pass without real waiting, and the
        // timeout fires within them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("Sign-in timed out. Please try again.", error(call));
    }
}

/*
 * Runs a browser-based OAuth sign-in with PKCE and manages the resulting session cookie in the
 * shared WebView cookie jar. signIn validates the request, generates state and a code verifier,
 * opens the provider start page in an external browser and keeps the call pending.
 * handleOnNewIntent checks the callback's state and code, then hands off to exchange on a worker
 * thread, which posts the cookie back to the main looper. Per-attempt fields are touched only on
 * the main looper, and finish clears them and settles the pending call.
 */
package com.valridex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "ValridexAuth")
public class ValridexAuth extends Plugin {
  private static final String API = "https://api.notes.example";
  /**
   * Main-looper handler that serializes access to the sign-in fields, since events arrive from the
   * browser intent, the worker thread and lifecycle callbacks.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * The in-flight signIn call; non-null means an attempt is running, and late callbacks compare
   * against it by identity to detect that their attempt already ended.
   */
  private PluginCall pending;
  private String origin;
  private String state;
  private String verifier;
  /**
   * Set once a valid callback starts the exchange, so duplicate callbacks and the resume check no
   * longer cancel or restart the attempt.
   */
  private boolean exchanging;
  /**
   * Scheduled for 300000 ms (five minutes) when the browser opens; finish removes it.
   */
  private final Runnable timeout = () -> finish("Sign-in timed out. Please try again.");

  // URL-safe base64 without padding or line breaks, as used for PKCE values.
  private static String encode(byte[] bytes) {
    return Base64.encodeToString(
      bytes,
      Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
    );
  }

  /**
   * 32 random bytes encode to 43 URL-safe characters without padding; used for both state and the
   * PKCE verifier.
   */
  private static String random() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return encode(bytes);
  }

  @PluginMethod
  public void hasSession(PluginCall call) {
    // Only an exact match with the constant is answered; any other apiURL rejects instead of
    // reporting false.
    if (!API.equals(call.getString("apiURL"))) {
      call.reject("Session hint unavailable for this API");
      return;
    }
    String cookie = CookieManager
      .getInstance()
      .getCookie(API);
    // A session counts only if the token cookie is present with a non-empty value, so the bare
    // name followed by an equals sign reports false.
    boolean hasSession = cookie != null && Arrays.stream(cookie.split(";"))
      .map(String::trim)
      .anyMatch(value ->
        value.startsWith("__Secure-better-auth.session_token=")
        && value.length() > "__Secure-better-auth.session_token=".length()
      );
    JSObject result = new JSObject();
    result.put("hasSession", hasSession);
    call.resolve(result);
  }

  @PluginMethod
  public void signOut(PluginCall call) {
    if (!API.equals(call.getString("apiURL"))) {
      call.reject("Session cleanup unavailable for this API");
      return;
    }
    CookieManager cookies = CookieManager.getInstance();
    // An empty value with Max-Age=0 expires the cookie; the call resolves after the flush whatever
    // success the store reports.
    cookies.setCookie(
      API,
      "__Secure-better-auth.session_token=; Max-Age=0; Path=/; Secure; HttpOnly; SameSite=Lax",
      success -> {
        cookies.flush();
        call.resolve();
      }
    );
  }

  @PluginMethod
  public void signIn(PluginCall call) {
    MAIN.post(() -> {
      if (pending != null) {
        call.reject("A sign-in is already in progress");
        return;
      }
      try {
        String provider = call.getString("provider", "");
        if (!provider.equals("google") && !provider.equals("github")) {
          throw new Exception();
        }
        URL api = new URL(call.getString("apiURL", ""));
        // The URL must be bare https on the expected host: an explicit port (even :443),
        // credentials, query, fragment or any path other than empty or "/" is refused.
        if (
          !api.getProtocol().equals("https") ||
          !api.getHost().equals("api.notes.example") ||
          api.getPort() != -1 ||
          api.getUserInfo() != null ||
          api.getQuery() != null ||
          api.getRef() != null ||
          (!api.getPath().isEmpty() && !api.getPath().equals("/"))
        ) {
          call.reject("Mobile browser sign-in requires the Valridex Cloud API");
          return;
        }
        // The constant, not the caller's string, becomes origin, so a trailing slash in the input
        // doesn't alter later request URLs.
        origin = API;
        state = random();
        verifier = random();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // S256 challenge: SHA-256 of the 43-character verifier, base64url-encoded; only the
        // challenge goes in the browser URL, the verifier is sent later by exchange.
        String challenge = encode(
          digest.digest(verifier.getBytes(StandardCharsets.US_ASCII))
        );
        Uri start = Uri.parse(origin + "/desktop-auth/start")
          .buildUpon()
          .appendQueryParameter("platform", "android")
          .appendQueryParameter("provider", provider)
          .appendQueryParameter("state", state)
          .appendQueryParameter("code_challenge", challenge)
          .build();
        // Set only after everything above succeeds, so earlier failures reject directly; later
        // failures must go through finish to cancel the timeout.
        pending = call;
        exchanging = false;
        MAIN.postDelayed(timeout, 300_000);
        getActivity().startActivity(
          new Intent(Intent.ACTION_VIEW, start).addCategory(
            Intent.CATEGORY_BROWSABLE
          )
        );
      } catch (Exception e) {
        if (pending == call) {
          finish("Could not open browser sign-in. Please try again.");
          return;
        }
        call.reject("Could not open browser sign-in. Please try again.");
      }
    });
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    Uri uri = intent.getData();
    if (
      uri == null ||
      !"valridex".equals(uri.getScheme()) ||
      !"auth".equals(uri.getHost()) ||
      !"/callback".equals(uri.getPath())
    ) {
      return;
    }
    MAIN.post(() -> {
      // pending is checked first so state is non-null when compared; a stale state or a repeat
      // callback is dropped without ending the attempt.
      if (
        pending == null ||
        exchanging ||
        !state.equals(uri.getQueryParameter("state"))
      ) {
        return;
      }
      String token = uri.getQueryParameter("code");
      // A provider error, missing code, or a code that isn't exactly 32 letters and digits ends
      // the attempt.
      if (
        uri.getQueryParameter("error") != null ||
        token == null ||
        !token.matches("[A-Za-z0-9]{32}")
      ) {
        finish("Browser sign-in was not completed. Please try again.");
        return;
      }
      exchanging = true;
      // Copied into locals because finish may null the fields while the worker thread runs.
      PluginCall call = pending;
      String expectedState = state;
      String codeVerifier = verifier;
      String expectedOrigin = origin;
      new Thread(
        () -> exchange(call, expectedOrigin, expectedState, codeVerifier, token),
        "valridex-auth-exchange"
      ).start();
    });
  }

  // Trades the one-time code for a session cookie and stores it in the WebView cookie jar.
  private void exchange(
    PluginCall call,
    String expectedOrigin,
    String expectedState,
    String codeVerifier,
    String token
  ) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(
        expectedOrigin + "/api/auth/electron/token"
      ).openConnection();
      // Redirects aren't followed, so a 3xx fails the 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(15_000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Origin", expectedOrigin);
      connection.setDoOutput(true);
      byte[] body = new JSONObject()
        .put("token", token)
        .put("state", expectedState)
        .put("code_verifier", codeVerifier)
        .toString()
        .getBytes(StandardCharsets.UTF_8);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception();
      }
      String sessionCookie = null;
      // Only a session-token Set-Cookie carrying HttpOnly (matched case-insensitively) is kept,
      // the last one winning; the null key holding the status line fails the name check.
      for (Map.Entry<String, List<String>> entry : connection
        .getHeaderFields()
        .entrySet()) {
        if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
          continue;
        }
        for (String value : entry.getValue()) {
          if (
            value.startsWith("__Secure-better-auth.session_token=") &&
            value
              .toLowerCase(Locale.ROOT)
              .matches(".*;\\s*httponly(?:;.*)?")
          ) {
            sessionCookie = value;
          }
        }
      }
      if (sessionCookie == null) {
        throw new Exception();
      }
      final String cookie = sessionCookie;
      // Checked here and again in the setCookie callback because the timeout, resume or destroy
      // may have finished this attempt meanwhile.
      MAIN.post(() -> {
        if (pending != call) {
          return;
        }
        CookieManager.getInstance().setCookie(
          expectedOrigin,
          cookie,
          success -> {
            if (pending != call) {
              return;
            }
            if (!success) {
              finish("Could not save the sign-in session");
              return;
            }
            CookieManager.getInstance().flush();
            finish(null);
          }
        );
      });
    } catch (Exception e) {
      // Network, JSON, status and missing-cookie failures land here and are reported only if this
      // attempt is still pending.
      MAIN.post(() -> {
        if (pending == call) {
          finish("Sign-in expired or was rejected. Please try again.");
        }
      });
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Always runs on the main looper; with nothing pending it only resets state, otherwise it
   * resolves on a null error and rejects with the message.
   */
  private void finish(String error) {
    MAIN.removeCallbacks(timeout);
    PluginCall call = pending;
    pending = null;
    origin = null;
    verifier = null;
    state = null;
    exchanging = false;
    if (call == null) {
      return;
    }
    if (error == null) {
      call.resolve();
      return;
    }
    call.reject(error);
  }

  // Coming back to the app without a callback means the browser flow was abandoned.
  @Override
  protected void handleOnResume() {
    PluginCall call = pending;
    if (call == null) {
      return;
    }
    // The 500 ms delay lets a callback arriving with the resume set exchanging first, so a
    // completed flow isn't reported as cancelled.
    MAIN.postDelayed(() -> {
      if (pending == call && !exchanging) {
        finish("Browser sign-in cancelled. Please try again.");
      }
    }, 500);
  }

  @Override
  protected void handleOnDestroy() {
    MAIN.post(() -> finish("Sign-in cancelled"));
  }
}

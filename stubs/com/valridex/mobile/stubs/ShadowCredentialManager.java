/*
 * Stand-in for the device's credential service with Google's provider behind it. The framework
 * CredentialManager that Robolectric's SDK 35 has never answers. This one answers a request for a
 * "Sign in with Google" option as a user who picks the account after a second on the sheet: with
 * a Google ID token credential, built with the googleid package's own classes, whose token is an
 * unsigned JWT made from the request (its server client id as audience, its nonce). After a test's
 * call to userDismissesTheSheet(), it answers with a cancellation instead. A cancelled request
 * gets no answer.
 */
package com.valridex.mobile.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static boolean dismiss;

    /** The user will dismiss the next sheet instead of picking the account. */
    public static void userDismissesTheSheet() {
        dismiss = true;
    }

    @Resetter
    public static void reset() {
        dismiss = false;
    }

    /**
     * The context argument is ignored here, while the real service uses it to show its selector to
     * the user.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        GetSignInWithGoogleOption google = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                google = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
            }
        }
        GetSignInWithGoogleOption requested = google;
        boolean dismissed = dismiss;
        dismiss = false;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (cancellation != null && cancellation.isCanceled()) return;
            // A request without a Google option always fails here with TYPE_NO_CREDENTIAL, while
            // the real CredentialManager would look for the other credential types the request
            // names, such as passwords or passkeys, from the device's providers.
            if (requested == null) {
                executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential")));
            } else if (dismissed) {
                executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user dismissed the sheet")));
            } else {
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId("user@example.com")
                    .setIdToken(idToken(requested))
                    .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(
                    new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData()))));
            }
        }, 1000);
    }

    private static String idToken(GetSignInWithGoogleOption option) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", option.getServerClientId())
                .put("sub", UUID.randomUUID().toString())
                .put("email", "user@example.com")
                .put("nonce", option.getNonce())
                .put("iat", now)
                .put("exp", now + 3600);
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

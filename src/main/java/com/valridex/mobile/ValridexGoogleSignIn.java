/*
 * Gets a Google ID token through Android Credential Manager. signIn validates the client ID and
 * nonce on the UI thread, records the call as pending with a cancellation signal, and starts an
 * async request whose callbacks run on the main executor. Each callback settles the call only if
 * it is still the pending one, so results arriving after handleOnDestroy cancelled and rejected it
 * are ignored.
 */
package com.valridex.mobile;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "ValridexGoogleSignIn")
public class ValridexGoogleSignIn extends Plugin {
  private PluginCall pending;
  private CancellationSignal cancellation;

  @PluginMethod
  public void signIn(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (pending != null) {
        call.reject("Sign-in already in progress");
        return;
      }
      String clientId = call.getString("clientId", "");
      String nonce = call.getString("nonce", "");
      // The nonce must be exactly 43 URL-safe base64 characters, the length of 32 bytes encoded
      // without padding; a missing or wrongly shaped value rejects before any request starts.
      if (!clientId.endsWith(".apps.googleusercontent.com") || !nonce.matches("[A-Za-z0-9_-]{43}")) {
        call.reject("Google sign-in is not configured");
        return;
      }
      // Set before the request so a second signIn is refused and handleOnDestroy can cancel this
      // one.
      pending = call;
      cancellation = new CancellationSignal();
      try {
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId)
          .setNonce(nonce)
          .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
          .addCredentialOption(option)
          .build();
        CredentialManager.create(getContext()).getCredentialAsync(
          getActivity(),
          request,
          cancellation,
          ContextCompat.getMainExecutor(getContext()),
          new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse response) {
              // Fields are cleared before reading the credential, so a parsing failure still
              // leaves the plugin ready for another attempt.
              if (pending != call) return;
              pending = null;
              cancellation = null;
              try {
                Credential credential = response.getCredential();
                // Only a custom credential of the Google ID token type is accepted; any other type
                // rejects.
                if (
                  credential instanceof CustomCredential
                  && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(((CustomCredential) credential).getType())
                ) {
                  CustomCredential custom = (CustomCredential) credential;
                  GoogleIdTokenCredential token = GoogleIdTokenCredential.createFrom(custom.getData());
                  JSObject result = new JSObject();
                  result.put("token", token.getIdToken());
                  call.resolve(result);
                  return;
                }
                call.reject("Unexpected sign-in credential");
              } catch (Exception e) {
                call.reject("Unable to read Google sign-in credential");
              }
            }

            @Override
            public void onError(GetCredentialException error) {
              if (pending != call) return;
              pending = null;
              cancellation = null;
              // User cancellation gets the CANCELLED code so the web layer can tell it apart from
              // other failures, which all get GOOGLE_SIGN_IN_FAILED.
              call.reject(
                "Google sign-in did not complete",
                error instanceof GetCredentialCancellationException ? "CANCELLED" : "GOOGLE_SIGN_IN_FAILED"
              );
            }
          }
        );
      } catch (Exception e) {
        // Setup failures reset the fields set above so later attempts aren't blocked.
        pending = null;
        cancellation = null;
        call.reject("Unable to start Google sign-in");
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // After cancelling and rejecting, the fields are nulled, so a late callback fails its pending
    // check and does nothing.
    if (cancellation != null) cancellation.cancel();
    if (pending != null) pending.reject("Sign-in cancelled", "CANCELLED");
    pending = null;
    cancellation = null;
  }
}

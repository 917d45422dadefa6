/*
 * Plays the web side of a Capacitor app for tests. It launches MainActivity, posts plugin calls as
 * JSON to the bridge's androidBridge JavaScript interface, and collects the answers that the
 * bridge sends by evaluating window.Capacitor.fromNative(...) in the WebView. send only posts;
 * settle runs pending looper work and records each answer as it appears; answer and await search
 * the recorded messages by callback id. One WebLayer is one launched activity, so a test that
 * needs a relaunch builds another.
 */
package com.valridex.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web layer: launches MainActivity and calls plugins through the bridge's message handler. */
final class WebLayer {
    /**
     * setup() takes the activity through create, start, resume and visible, so the bridge and its
     * plugins exist once the constructor returns.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = activity.getBridge().getWebView();
    /** Every answer the bridge has sent to the web layer, in order. */
    final List<JSONObject> messages = new ArrayList<>();
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Ids start at 1 and only increase, so each call in one WebLayer has its own id to match
     * answers by.
     */
    private int nextCallbackId = 1;

    /** Posts a plugin call as the web layer does and returns its callback id. */
    String send(String pluginId, String method, JSONObject options) {
        String callbackId = Integer.toString(nextCallbackId++);
        try {
            JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", method)
                .put("options", options);
            ((MessageHandler) shadow().getJavascriptInterface("androidBridge")).postMessage(message.toString());
        } catch (Exception e) {
            // A JSON failure becomes an AssertionError, so the test fails with its cause.
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer. */
    JSONObject call(String pluginId, String method, JSONObject options) {
        return await(send(pluginId, method, options));
    }

    /** Waits for the answer to a call. */
    JSONObject await(String callbackId) {
        waitFor(() -> answer(callbackId) != null);
        return answer(callbackId);
    }

    /** The latest answer to a call, or null while none has come. */
    JSONObject answer(String callbackId) {
        settle();
        // The search runs from the end so that the newest answer wins, which matters for a
        // listener that receives many messages under one id.
        for (int index = messages.size() - 1; index >= 0; index--) {
            if (callbackId.equals(messages.get(index).optString("callbackId"))) return messages.get(index);
        }
        return null;
    }

    /** Polls the condition every 10 ms until it holds, failing after 20 seconds. */
    void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not looper time, and real sleeps let other threads
        // such as network work make progress.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper's due tasks one at a time, keeping every answer sent on the way. */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Other live loopers are drained first, so the work they post to the main looper is
            // queued before it runs; loopers of ended threads are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        record();
        // The shadow WebView keeps only the last evaluated script, so tasks run one at a time with
        // a record after each; draining all of them at once would keep only the last answer.
        while (!main.isIdle()) {
            main.runOneTask();
            record();
        }
    }

    private void record() {
        String script = shadow().getLastEvaluatedJavascript();
        // Other scripts, including the empty marker, are ignored. For
        // "window.Capacitor.fromNative({...})", cutting the prefix and the final ")" leaves just
        // the JSON object.
        if (script == null || !script.startsWith(FROM_NATIVE)) return;
        try {
            messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // An empty script marks this answer as read, so that an identical next one is kept too.
        webView.evaluateJavascript("", null);
    }

    ShadowWebView shadow() {
        return shadowOf(webView);
    }
}

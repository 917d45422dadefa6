/*
 * Drives the ValridexUpdater plugin through WebLayer against release files in a temporary folder
 * served by StandInServer, and plays Android's download service with Robolectric's DownloadManager
 * and content resolver shadows. A test writes releases.json for the android stable channel, calls
 * checkForUpdates, and may go on through downloadUpdate, a completion broadcast and installUpdate.
 * The plugin keeps its state in the valridex_updater shared preferences, and their downloadId
 * tells a test which request to complete. stateChange events from addListener are read back from
 * the bridge's recorded messages.
 */
package com.valridex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.valridex.mobile.stubs.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ValridexUpdaterTest {
    /**
     * Only the size and SHA-512 of these bytes matter to the checks; their content is never read
     * as an APK.
     */
    private static final byte[] APK = "an APK's bytes, as the release server holds them".getBytes();
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Not final, because a test replaces it to relaunch the activity and reload stored state.
     */
    private WebLayer web = new WebLayer();
    private Path stable;

    @Before
    public void startStandIn() throws Exception {
        // Files sit under the folder root at the same relative path as the manifest keys, so a key
        // resolves to its file.
        stable = Files.createDirectories(folder.getRoot().toPath().resolve("android/stable"));
        StandInServer.releases(folder.getRoot().toPath());
    }

    private JSONObject updater(String method) {
        JSONObject answer = web.call("ValridexUpdater", method, new JSONObject());
        assertTrue(answer.toString(), answer.optBoolean("success"));
        return answer.optJSONObject("data");
    }

    private static String key(String version) {
        // validDownloadKey accepts this shape for the matching version and refuses another version
        // or a leading slash.
        return "android/stable/Valridex-" + version + "-android-universal.apk";
    }

    private static JSONObject release(String version, String key, byte[] apk) throws Exception {
        // The size and digest come from the bytes themselves; the digest is standard Base64
        // without line breaks, and validSha512 accepts it only when it decodes to 64 bytes.
        JSONObject download = new JSONObject().put("arch", "universal").put("kind", "apk").put("key", key)
            .put("size", apk.length)
            .put("sha512", Base64.encodeToString(MessageDigest.getInstance("SHA-512").digest(apk), Base64.NO_WRAP));
        return new JSONObject().put("platform", "android").put("channel", "stable").put("version", version)
            .put("downloads", new JSONArray().put(download));
    }

    /**
     * Schema version 1 is the one accepted; with 2 the check ends in error.
     */
    private static JSONObject manifest(JSONObject... releases) throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("platform", "android").put("channel", "stable")
            .put("releases", new JSONArray(releases));
    }

    private String check(JSONObject manifest) throws Exception {
        // Each write replaces the file, so every check sees only this manifest.
        Files.writeString(stable.resolve("releases.json"), manifest.toString());
        return updater("checkForUpdates").optString("status");
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) web.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private long downloadId() {
        // -1 means no download has been started.
        return web.activity.getSharedPreferences("valridex_updater", Context.MODE_PRIVATE).getLong("downloadId", -1);
    }

    /** Plays Android's download service: the request succeeds, its file is handed over, completion is sent. */
    private void completeDownload(byte[] file) {
        long id = downloadId();
        // The success status and the file's content URI are set before the broadcast, so they are
        // in place whenever the plugin handles it; installUpdate later hands that same URI to the
        // installer.
        shadowOf(downloads().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(web.activity.getContentResolver()).registerInputStreamSupplier(
            ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id), () -> new ByteArrayInputStream(file));
        web.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** The statuses that stateChange events have brought to a listener. */
    private List<String> events(String listener) {
        web.settle();
        List<String> statuses = new ArrayList<>();
        for (JSONObject message : web.messages) {
            // Only messages with data carry a status; other messages under the listener's id are
            // skipped.
            if (listener.equals(message.optString("callbackId")) && message.has("data")) {
                statuses.add(message.optJSONObject("data").optString("status"));
            }
        }
        return statuses;
    }

    @Test
    public void getStateOnAFreshInstallIsIdle() {
        JSONObject state = updater("getState");
        assertEquals("idle", state.optString("status"));
        assertEquals("1.0.0", state.optString("currentVersion"));
        assertTrue(state.isNull("availableVersion"));
    }

    @Test
    public void anUpdateIsFoundDownloadedVerifiedAndInstalled() throws Exception {
        // The listener is added first so that it sees the very first status, checking.
        String listener = web.send("ValridexUpdater", "addListener", new JSONObject().put("eventName", "stateChange"));
        Files.write(stable.resolve("Valridex-1.4.2-android-universal.apk"), APK);
        Files.writeString(stable.resolve("releases.json"), manifest(release("1.4.2", key("1.4.2"), APK)).toString());

        JSONObject state = updater("checkForUpdates");
        assertEquals("available", state.optString("status"));
        assertEquals("1.4.2", state.optString("availableVersion"));

        assertEquals("downloading", updater("downloadUpdate").optString("status"));
        Uri url = shadowOf(downloads().getRequest(downloadId())).getUri();
        // The request URL is the release host joined with the manifest key.
        assertEquals("https://releases.app-updates.example/" + key("1.4.2"), url.toString());
        try (InputStream download = new URL(url.toString()).openStream()) {
            completeDownload(download.readAllBytes());
        }
        // ready comes after the downloaded bytes are checked, not within the completion broadcast,
        // so the test polls for it.
        web.waitFor(() -> events(listener).contains("ready"));

        // Without permission to install packages, installUpdate opens that settings page for this
        // package instead of the installer; once the permission is granted, the second call starts
        // ACTION_VIEW on the download's content URI.
        updater("installUpdate");
        Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.valridex.mobile", settings.getDataString());
        shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        updater("installUpdate");
        Intent installer = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://downloads/all_downloads/" + downloadId(), installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // Exactly these four statuses arrive, in this order and without repeats.
        assertEquals(List.of("checking", "available", "downloading", "ready"), events(listener));
    }

    @Test
    public void theHighestNewerStableAndroidUniversalApkWins() throws Exception {
        JSONObject beta = release("1.9.0", key("1.9.0"), APK).put("channel", "beta");
        JSONObject ios = release("1.8.0", key("1.8.0"), APK).put("platform", "ios");
        JSONObject arm = release("1.7.0", key("1.7.0"), APK);
        arm.getJSONArray("downloads").getJSONObject(0).put("arch", "arm64-v8a");
        // The beta channel, the ios platform and the arm64-v8a download are all passed over. Of
        // 1.4.2, 1.4.10 and 0.9.0, the numeric comparison picks 1.4.10, since 10 > 2, although
        // "1.4.10" sorts before "1.4.2" as a string.
        assertEquals("available", check(manifest(release("1.4.2", key("1.4.2"), APK), beta, ios, arm,
            release("1.4.10", key("1.4.10"), APK), release("0.9.0", key("0.9.0"), APK))));
        assertEquals("1.4.10", updater("getState").optString("availableVersion"));

        // 1.0.0 equals the installed version and 0.9.0 is older, so nothing is offered and
        // availableVersion is cleared.
        assertEquals("up-to-date", check(manifest(release("1.0.0", key("1.0.0"), APK), release("0.9.0", key("0.9.0"), APK))));
        assertTrue(updater("getState").isNull("availableVersion"));
    }

    @Test
    public void aBadOrUnreachableManifestIsAnError() throws Exception {
        JSONObject good = release("1.4.2", key("1.4.2"), APK);
        // Each case breaks one thing in an otherwise good manifest: a schema version of 2, a
        // two-part version, a key naming another version, and a changed digest.
        assertEquals("error", check(manifest(good).put("schemaVersion", 2)));
        assertEquals("error", check(manifest(release("1.4", key("1.4"), APK))));
        assertEquals("error", check(manifest(release("1.4.2", key("1.4.3"), APK))));
        JSONObject badHash = release("1.4.2", key("1.4.2"), APK);
        badHash.getJSONArray("downloads").getJSONObject(0).put("sha512", "c2hvcnQ=");
        assertEquals("error", check(manifest(badHash)));
        // Otherwise valid, a manifest padded with 512 × 1024 characters is refused for its size
        // alone.
        assertEquals("error", check(manifest(good).put("padding", "x".repeat(512 * 1024))));
        Files.delete(stable.resolve("releases.json"));
        assertEquals("error", updater("checkForUpdates").optString("status"));
        // A check after an error still works, so an error state does not block the next check.
        assertEquals("available", check(manifest(good)));
    }

    @Test
    public void aDownloadThatDoesNotMatchIsRemoved() throws Exception {
        check(manifest(release("1.4.2", key("1.4.2"), APK)));
        updater("downloadUpdate");
        long id = downloadId();
        byte[] other = APK.clone();
        // Flipping one bit keeps the size the same but changes the SHA-512, so only the digest
        // check can catch it.
        other[0] ^= 1;
        completeDownload(other);
        web.waitFor(() -> "error".equals(updater("getState").optString("status")));
        // Once the digest fails, the download request itself is gone from the DownloadManager.
        assertNull(downloads().getRequest(id));
    }

    @Test
    public void loadClearsStoredStateForAVersionTheAppHas() {
        // commit writes at once, so the next activity's plugin reads these values when it loads.
        web.activity.getSharedPreferences("valridex_updater", Context.MODE_PRIVATE).edit()
            .putString("status", "ready").putString("availableVersion", "1.0.0").commit();
        // A new WebLayer launches a new activity whose plugin loads the stored state; the stored
        // availableVersion equals the installed 1.0.0, so it is cleared to idle.
        web = new WebLayer();
        JSONObject state = updater("getState");
        assertEquals("idle", state.optString("status"));
        assertTrue(state.isNull("availableVersion"));
    }

    @Test
    public void versionsKeysAndDigestsAreChecked() {
        // Segments compare as numbers: 10 > 9, although "1.10.0" sorts below "1.9.9" as a string.
        assertTrue(ValridexUpdater.compareVersions("1.10.0", "1.9.9") > 0);
        assertTrue(ValridexUpdater.compareVersions("1.9.9", "1.10.0") < 0);
        assertEquals(0, ValridexUpdater.compareVersions("2.0.0", "2.0.0"));
        assertTrue(ValridexUpdater.validDownloadKey(key("1.4.2"), "1.4.2"));
        assertFalse(ValridexUpdater.validDownloadKey(key("1.4.2"), "1.4.3"));
        assertFalse(ValridexUpdater.validDownloadKey("/" + key("1.4.2"), "1.4.2"));
        // 64 bytes is a SHA-512 digest's length; 32 bytes is refused, and text that is not Base64
        // fails as well.
        assertTrue(ValridexUpdater.validSha512(Base64.encodeToString(new byte[64], Base64.NO_WRAP)));
        assertFalse(ValridexUpdater.validSha512(Base64.encodeToString(new byte[32], Base64.NO_WRAP)));
        assertFalse(ValridexUpdater.validSha512("not base64!"));
    }
}

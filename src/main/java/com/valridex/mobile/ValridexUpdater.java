/*
 * Runs an in-app APK update flow as a Capacitor plugin. checkForUpdates fetches a JSON release
 * manifest and stores the newest release above the installed version. downloadUpdate hands that
 * APK to DownloadManager. On the completion broadcast or a later state query, the file's size and
 * SHA-512 are checked, and installUpdate opens the package installer once the status is "ready".
 * All progress lives in one SharedPreferences file whose "status" key moves through idle,
 * checking, available or up-to-date, downloading, ready and error. Plugin calls and the completion
 * broadcast queue their work on one single-thread executor, so preference reads and writes happen
 * in queued order, and each change is pushed as a "stateChange" event carrying the same object the
 * calls resolve with.
 */
package com.valridex.mobile;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "ValridexUpdater")
public class ValridexUpdater extends Plugin {
    private static final String RELEASE_ORIGIN = "https://releases.app-updates.example";
    private static final String MANIFEST_URL = RELEASE_ORIGIN + "/android/stable/releases.json";
    private static final String PREFS_NAME = "valridex_updater";
    private static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * Marks "no download id" in preferences and a missing manifest size, which then fails the size
     * > 0 check.
     */
    private static final long NO_DOWNLOAD = -1L;
    /**
     * One worker thread keeps network, file hashing and preference updates off the main thread and
     * in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Lets only one check be queued at a time; a second caller gets the current state at once.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);
    private BroadcastReceiver downloadReceiver;
    private DownloadManager downloadManager;
    private SharedPreferences preferences;

    @Override
    public void load() {
        Context context = getContext();
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Drop stored update state once the installed version has caught up.
        String storedVersion = preferences.getString("availableVersion", "");
        // compareVersions throws on malformed input, so the stored value is validated first;
        // currentVersion always returns a valid version. Stored 1.4.2 with 1.4.2 installed
        // compares to 0, so the state is dropped.
        if (validVersion(storedVersion) && compareVersions(currentVersion(), storedVersion) >= 0) {
            // Runs before clear(), because clear erases the downloadId needed to remove the file
            // from DownloadManager.
            removeStoredDownload();
            preferences.edit().clear().putString("status", "idle").apply();
        }

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receivedContext, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, NO_DOWNLOAD);
                // Only the id stored by downloadUpdate starts verification; other completed
                // downloads are ignored. Hashing reads the whole file, so it runs on the executor.
                if (id == preferences.getLong("downloadId", NO_DOWNLOAD)) {
                    executor.execute(() -> finishDownloadedArtifact(id));
                }
            }
        };
        ContextCompat.registerReceiver(
            context,
            downloadReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    @Override
    protected void handleOnDestroy() {
        if (downloadReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, and that case is ignored.
                getContext().unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Interrupts running work and discards queued tasks that have not started.
        executor.shutdownNow();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        executor.execute(() -> {
            // Refreshing first verifies a download that completed while no broadcast reached the
            // receiver, so the reported status is current.
            refreshDownloadState();
            call.resolve(createState());
        });
    }

    @PluginMethod
    public void checkForUpdates(PluginCall call) {
        // The flag is set here on the calling thread, so two calls that arrive together cannot
        // both queue a network check.
        if (!checking.compareAndSet(false, true)) {
            call.resolve(createState());
            return;
        }

        executor.execute(() -> {
            try {
                // Read on the worker, after any download call queued before this check. A check
                // never discards a download that is in progress or already verified. It only
                // refreshes and reports the state.
                String status = preferences.getString("status", "idle");
                if ("downloading".equals(status) || "ready".equals(status)) {
                    refreshDownloadState();
                    call.resolve(createState());
                    return;
                }
                // Set before the network call starts, so listeners see "checking" first.
                setStatus("checking");
                UpdateRelease release = fetchLatestRelease();
                // Null means no valid release is newer than the installed one.
                // clearAvailableRelease also deletes any stored download.
                if (release == null) {
                    clearAvailableRelease("up-to-date");
                } else {
                    // All release fields are written in one edit, so downloadUpdate and
                    // verification never see values from two releases.
                    preferences.edit()
                        .putString("status", "available")
                        .putString("availableVersion", release.version)
                        .putString("downloadKey", release.key)
                        .putString("sha512", release.sha512)
                        .putLong("size", release.size)
                        .apply();
                    publishState();
                }
                call.resolve(createState());
            } catch (Exception error) {
                setStatus("error");
                call.resolve(createState());
            } finally {
                // Cleared on every path, including errors, so the next check can start.
                checking.set(false);
            }
        });
    }

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        executor.execute(() -> {
            try {
                String version = preferences.getString("availableVersion", "");
                String key = preferences.getString("downloadKey", "");
                // When the status is not "available" or the key does not match the version,
                // nothing is enqueued, and the call still resolves with the current state.
                if ("available".equals(preferences.getString("status", "idle")) && validDownloadKey(key, version)) {
                    String fileName = "Valridex-" + version + "-android-universal.apk";
                    long existingId = preferences.getLong("downloadId", NO_DOWNLOAD);
                    // Any earlier download is removed so only one id is ever tracked.
                    if (existingId != NO_DOWNLOAD) downloadManager.remove(existingId);
                    File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (directory == null) throw new IllegalStateException("Update download directory is unavailable");
                    File target = new File(directory, fileName);
                    // A leftover file with the same name is deleted first so the destination path
                    // stays fixed; if the delete fails, the call ends in "error".
                    if (target.exists() && !target.delete()) throw new IllegalStateException("Unable to replace old update download");

                    // The path comes from a key that passed validDownloadKey, so it is fixed by
                    // the version.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(RELEASE_ORIGIN + "/" + key))
                        .setTitle("Valridex " + version)
                        .setDescription("Downloading application update")
                        .setMimeType(MIME_APK)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(false)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
                    long id = downloadManager.enqueue(request);
                    // The id is stored before publishing so the completion receiver can match it.
                    preferences.edit().putLong("downloadId", id).putString("status", "downloading").apply();
                    publishState();
                }
                call.resolve(createState());
            } catch (Exception error) {
                setStatus("error");
                call.resolve(createState());
            }
        });
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        executor.execute(() -> {
            // Refreshing first lets a completed but unverified download become ready before the
            // check below.
            refreshDownloadState();
            if (!"ready".equals(preferences.getString("status", "idle"))) {
                call.resolve(createState());
                return;
            }
            // From API 26 the app needs the user's permission to install packages. Without it, the
            // settings screen opens and the call resolves with requiresPermission true, and
            // installUpdate must be called again afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(settings);
                call.resolve(createState());
                return;
            }
            long id = preferences.getLong("downloadId", NO_DOWNLOAD);
            // A null URI means the download record or its file is no longer available.
            Uri uri = downloadManager.getUriForDownloadedFile(id);
            if (uri == null) {
                setStatus("error");
                call.resolve(createState());
                return;
            }
            // NEW_TASK is needed to start an activity from a plugin context. The read grant lets
            // the installer open the content URI.
            Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, MIME_APK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(install);
            call.resolve(createState());
        });
    }

    private UpdateRelease fetchLatestRelease() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        // Connecting may take up to 15 seconds, and each read up to 20 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Valridex-Android/" + currentVersion());
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Update manifest request failed");
            }
            byte[] body;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                int total = 0;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // The cap is checked before writing, so the body never exceeds 524288 bytes
                    // (512 KiB).
                    if (total > 512 * 1024) throw new IllegalStateException("Update manifest is too large");
                    output.write(buffer, 0, count);
                }
                body = output.toByteArray();
            }
            JSONObject document = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // optInt gives 0 and optString gives "" for missing fields, so a document lacking them
            // is rejected.
            if (document.optInt("schemaVersion") != 1 ||
                !"android".equals(document.optString("platform")) ||
                !"stable".equals(document.optString("channel"))) {
                throw new IllegalStateException("Invalid update manifest");
            }
            JSONArray releases = document.optJSONArray("releases");
            if (releases == null) throw new IllegalStateException("Missing releases");
            UpdateRelease selected = null;
            for (int index = 0; index < releases.length(); index += 1) {
                JSONObject release = releases.optJSONObject(index);
                if (release == null ||
                    !"android".equals(release.optString("platform")) ||
                    !"stable".equals(release.optString("channel"))) {
                    continue;
                }
                String version = release.optString("version");
                // A malformed version makes compareVersions throw, which fails the whole check
                // instead of skipping that entry.
                if (compareVersions(version, currentVersion()) <= 0) continue;
                JSONArray downloads = release.optJSONArray("downloads");
                if (downloads == null) continue;
                for (int downloadIndex = 0; downloadIndex < downloads.length(); downloadIndex += 1) {
                    JSONObject download = downloads.optJSONObject(downloadIndex);
                    if (download == null ||
                        !"universal".equals(download.optString("arch")) ||
                        !"apk".equals(download.optString("kind"))) {
                        continue;
                    }
                    String key = download.optString("key");
                    String sha512 = download.optString("sha512");
                    long size = download.optLong("size", NO_DOWNLOAD);
                    // A matching but malformed artifact rejects the whole manifest rather than
                    // just that release.
                    if (!validDownloadKey(key, version) || size <= 0 || !validSha512(sha512)) {
                        throw new IllegalStateException("Invalid update artifact");
                    }
                    UpdateRelease candidate = new UpdateRelease(version, key, sha512, size);
                    // The highest version wins, and among equal versions the first one is kept.
                    // With 1.2.0 installed and releases 1.3.0 and 1.5.1, 1.5.1 is selected.
                    if (selected == null || compareVersions(candidate.version, selected.version) > 0) {
                        selected = candidate;
                    }
                }
            }
            return selected;
        } finally {
            connection.disconnect();
        }
    }

    private void refreshDownloadState() {
        // Only an active download is refreshed; any other status is left as it is.
        if (!"downloading".equals(preferences.getString("status", "idle"))) return;
        long id = preferences.getLong("downloadId", NO_DOWNLOAD);
        if (id == NO_DOWNLOAD) {
            setStatus("error");
            return;
        }
        // An empty cursor means the DownloadManager record is gone, which is treated as an error.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
            if (!cursor.moveToFirst()) {
                setStatus("error");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Pending, running and paused downloads leave the status at "downloading".
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                finishDownloadedArtifact(id);
            } else if (status == DownloadManager.STATUS_FAILED) {
                setStatus("error");
            }
        }
    }

    private void finishDownloadedArtifact(long id) {
        try {
            Uri uri = downloadManager.getUriForDownloadedFile(id);
            if (uri == null) throw new IllegalStateException("Downloaded update is unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            long size = 0;
            // The file is read through the content resolver in 64 KiB chunks while the byte count
            // and hash are built.
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalStateException("Downloaded update is unavailable");
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                    size += count;
                }
            }
            // The download is only marked ready when size and SHA-512 match the manifest.
            String expectedHash = preferences.getString("sha512", "");
            long expectedSize = preferences.getLong("size", NO_DOWNLOAD);
            // The manifest hash is Base64 text, so the digest is Base64-encoded and compared as
            // ASCII bytes. MessageDigest.isEqual compares the full arrays in constant time.
            byte[] expectedBytes = expectedHash.getBytes(StandardCharsets.US_ASCII);
            byte[] actualBytes = Base64.encodeToString(digest.digest(), Base64.NO_WRAP).getBytes(StandardCharsets.US_ASCII);
            if (size != expectedSize || !MessageDigest.isEqual(actualBytes, expectedBytes)) {
                throw new IllegalStateException("Downloaded update verification failed");
            }
            setStatus("ready");
        } catch (Exception error) {
            // On a mismatch or read failure the download is removed, so a bad file never stays
            // stored.
            removeStoredDownload();
            setStatus("error");
        }
    }

    private JSObject createState() {
        JSObject state = new JSObject();
        String status = preferences.getString("status", "idle");
        // The manifest size is the fallback total when DownloadManager does not report one.
        long total = preferences.getLong("size", 0);
        long transferred = 0;
        if ("downloading".equals(status)) {
            long id = preferences.getLong("downloadId", NO_DOWNLOAD);
            // If the query fails, transferred stays 0 and total keeps the manifest size.
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor.moveToFirst()) {
                    // Negative progress values are clamped to 0. With 30 MB of 60 MB done, percent
                    // is 50.0, capped at 100.
                    transferred = Math.max(0, cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    long reportedTotal = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    if (reportedTotal > 0) total = reportedTotal;
                }
            } catch (Exception ignored) {
            }
        }
        // Always false here.
        state.put("manualInstall", false);
        state.put("status", status);
        state.put("currentVersion", currentVersion());
        String availableVersion = preferences.getString("availableVersion", "");
        state.put("availableVersion", availableVersion.isEmpty() ? JSONObject.NULL : availableVersion);
        state.put("percent", total > 0 ? Math.min(100.0, transferred * 100d / total) : JSONObject.NULL);
        state.put("transferred", "downloading".equals(status) ? transferred : JSONObject.NULL);
        state.put("total", "downloading".equals(status) ? total : JSONObject.NULL);
        state.put("requiresPermission", requiresInstallPermission());
        return state;
    }

    private boolean requiresInstallPermission() {
        return "ready".equals(preferences.getString("status", "idle")) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !getContext().getPackageManager().canRequestPackageInstalls();
    }

    private void setStatus(String status) {
        preferences.edit().putString("status", status).apply();
        publishState();
    }

    private void clearAvailableRelease(String status) {
        // Runs before downloadId is removed below, because it needs that id to delete the file.
        removeStoredDownload();
        preferences.edit()
            .putString("status", status)
            .remove("availableVersion")
            .remove("downloadKey")
            .remove("sha512")
            .remove("size")
            .remove("downloadId")
            .apply();
        publishState();
    }

    private void removeStoredDownload() {
        long id = preferences.getLong("downloadId", NO_DOWNLOAD);
        // The id is dropped from preferences even when no DownloadManager entry was removed.
        if (downloadManager != null && id != NO_DOWNLOAD) downloadManager.remove(id);
        preferences.edit().remove("downloadId").apply();
    }

    private void publishState() {
        notifyListeners("stateChange", createState());
    }

    private String currentVersion() {
        try {
            // A lookup failure or a versionName outside the x.y.z pattern falls back to 0.0.0, so
            // any valid release then counts as newer.
            String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            if (validVersion(version)) return version;
        } catch (Exception ignored) {
        }
        return "0.0.0";
    }

    /**
     * The key must match the version exactly. For example, 1.4.2 needs
     * "android/stable/Valridex-1.4.2-android-universal.apk".
     */
    static boolean validDownloadKey(String key, String version) {
        return validVersion(version) && key.equals("android/stable/Valridex-" + version + "-android-universal.apk");
    }

    static boolean validSha512(String value) {
        try {
            // A SHA-512 digest is 64 bytes, which is 88 Base64 characters with padding; text that
            // fails to decode counts as invalid.
            return value != null && Base64.decode(value, Base64.DEFAULT).length == 64;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    static int compareVersions(String left, String right) {
        if (!validVersion(left) || !validVersion(right)) throw new IllegalArgumentException("Invalid version");
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int index = 0; index < 3; index += 1) {
            // Parts compare as numbers, so 1.10.0 is newer than 1.9.0 even though it sorts lower
            // as text.
            int compared = Integer.compare(Integer.parseInt(leftParts[index]), Integer.parseInt(rightParts[index]));
            if (compared != 0) return compared;
        }
        return 0;
    }

    private static boolean validVersion(String value) {
        // Allows exactly three dot-separated parts with no leading zeros; "1.02.0" and "1.2" are
        // rejected.
        return value != null && value.matches("(?:0|[1-9]\\d*)\\.(?:0|[1-9]\\d*)\\.(?:0|[1-9]\\d*)");
    }

    /**
     * Holds one manifest artifact whose key, size and hash have already passed validation.
     */
    private static final class UpdateRelease {
        final String version;
        final String key;
        final String sha512;
        final long size;

        UpdateRelease(String version, String key, String sha512, long size) {
            this.version = version;
            this.key = key;
            this.sha512 = sha512;
            this.size = size;
        }
    }
}

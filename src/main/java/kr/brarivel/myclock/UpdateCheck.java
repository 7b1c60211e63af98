/*
 * Fetches a JSON release manifest over HTTPS, validates it, and stores its version code in private
 * preferences for the widgets. For the settings screen it also compares that code with the
 * installed version and offers a download dialog. check tries the API manifest first and falls
 * back to the static file; readRelease validates the result and fetch does the size-bounded HTTP
 * read. Widget refreshes are serialized through a static flag. Settings checks are bracketed by
 * startUpdateCheck and finishUpdateCheck on Settings, and finish clears that state on the UI
 * thread before any dialog or toast appears.
 */
package kr.brarivel.myclock;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateCheck {
    static final String OPEN_UPDATE = "kr.brarivel.myclock.OPEN_UPDATE";
    private static final String ORIGIN = "https://www.clock-updates.example";
    private static final String MANIFEST = ORIGIN + "/api/apps/version?id=myclock";
    private static final String STATIC_MANIFEST = ORIGIN + "/downloads/myclock-version.json";
    // A small bounded read avoids retaining oversized untrusted data.
    private static final int MAX_RESPONSE_BYTES = 16 * 1024;
    /**
     * Guarded by the class lock through beginWidgetCheck and endWidgetCheck, so at most one widget
     * refresh runs at a time; a second caller gets false at once instead of waiting.
     */
    private static boolean widgetCheckRunning;

    /**
     * Immutable result of one validated manifest; code is compared against the installed long
     * version code.
     */
    private static final class Release {
        final int code;
        final String versionName;
        final String notes;
        final Uri download;
        Release(int code, String versionName, String notes, Uri download) { this.code = code; this.versionName = versionName; this.notes = notes; this.download = download; }
    }

    private UpdateCheck() {}

    /**
     * Update checks and widget jobs are skipped for any build installed under a different package
     * name.
     */
    static boolean officialPackage(Context context) {
        return "kr.brarivel.myclock".equals(context.getPackageName());
    }

    /**
     * Returns 0 until a manifest has been read successfully; no valid release can match that,
     * because readRelease rejects codes below 1.
     */
    static int cachedVersion(Context context) {
        return context.getSharedPreferences("update_status", Context.MODE_PRIVATE).getInt("published", 0);
    }

    /**
     * Any failure of the API request triggers the fallback, whether it is a bad status, an
     * oversized body or a schema mismatch; only a failure of the static copy reaches the caller.
     */
    private static Release check(Context context) throws IOException, JSONException {
        Release release;
        try {
            release = readRelease(context, MANIFEST);
        } catch (IOException | JSONException missing) {
            // Fall back to the static copy of the manifest.
            release = readRelease(context, STATIC_MANIFEST);
        }
        // Writes and redraws the widgets only when the published code changes, so repeated checks
        // with the same result cost no widget refresh; apply() persists in the background, but
        // cachedVersion sees the new value immediately.
        if (cachedVersion(context) != release.code) {
            context.getSharedPreferences("update_status", Context.MODE_PRIVATE)
                    .edit().putInt("published", release.code).apply();
            ClockWidget.refreshAll(context);
        }
        return release;
    }

    /**
     * Requires schema 1 and a packageName equal to the running package, so a manifest for another
     * app is never accepted.
     */
    private static Release readRelease(Context context, String source)
            throws IOException, JSONException {
            JSONObject json = fetch(source);
            if (json.getInt("schema") != 1
                    || !context.getPackageName().equals(json.getString("packageName"))) {
                throw new IOException("Unexpected release manifest");
            }
            int code = json.getInt("versionCode");
            String versionName = json.getString("versionName");
            // Relative download paths resolve against the update origin.
            URL download = new URL(new URL(ORIGIN), json.getString("apkUrl"));
            // The version code must be at least 1 and the name non-blank, and the resolved URL
            // must be https with no user info on one of two fixed hosts; e.g. a relative
            // "/downloads/a.apk" resolves under the origin and passes, while an http link or a
            // third host throws.
            if (code < 1 || versionName.trim().isEmpty()
                    || !"https".equals(download.getProtocol()) || download.getUserInfo() != null
                    || (!"www.clock-updates.example".equals(download.getHost())
                    && !"drive.google.com".equals(download.getHost()))) {
                throw new IOException("Invalid release manifest");
            }
            // optString yields an empty string when notes is absent, and show then substitutes a
            // default message.
            return new Release(code, versionName, json.optString("notes"),
                    Uri.parse(download.toExternalForm()));
    }

    private static synchronized boolean beginWidgetCheck() {
        if (widgetCheckRunning) return false;
        widgetCheckRunning = true;
        return true;
    }

    private static synchronized void endWidgetCheck() {
        widgetCheckRunning = false;
    }

    /** Refreshes the cached published version shown by the widgets. */
    static boolean refreshWidgetStatus(Context context) {
        // Returns false both when another refresh is already running and when the check fails; the
        // widget job treats false as a reason to retry.
        if (!beginWidgetCheck()) return false;
        try {
            check(context);
            return true;
        } catch (IOException | JSONException ignored) {
            // Keep the previous cached status.
            return false;
        } finally {
            // Clearing in finally resets the flag even on unchecked exceptions; otherwise every
            // later widget refresh would return false.
            endWidgetCheck();
        }
    }

    static void run(Settings settings, boolean manual) {
        // Nothing starts when the package is not official or Settings declines another check; each
        // handled outcome after that goes through finish, which calls finishUpdateCheck.
        if (!officialPackage(settings) || !settings.startUpdateCheck()) return;
        new Thread(() -> {
            try {
                // The application context serves the preference write and widget refresh, so that
                // work does not depend on the activity.
                Release release = check(settings.getApplicationContext());
                long current = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0)
                        .getLongVersionCode();
                // Compares the manifest int with the installed long code; e.g. manifest 42 against
                // installed 41 shows the dialog, while installed 42 or higher takes the else
                // branch.
                if (release.code > current) {
                    finish(settings, () -> show(settings, release.versionName, release.notes, release.download));
                } else {
                    finish(settings, () -> {
                        // Automatic checks stay silent when already current; only a manual check
                        // reports it.
                        if (manual) {
                            message(settings, "현재 최신 버전을 사용하고 있습니다.");
                        }
                    });
                }
            } catch (IOException | JSONException | PackageManager.NameNotFoundException ex) {
                finish(settings, () -> {
                    if (manual) message(settings, "최신 버전을 확인하지 못했습니다. 잠시 후 다시 시도해 주세요.");
                });
            }
        }, "myclock-update-check").start();
    }

    private static JSONObject fetch(String source) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        // Redirects are not followed, so a 3xx response fails the status check below like an
        // unavailable server; caching is off so each check reads the live manifest.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update server unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Checked before writing: with the 16 KiB cap a 16384-byte body is accepted,
                    // but one byte more throws before it is buffered.
                    if (output.size() + read > MAX_RESPONSE_BYTES) {
                        throw new IOException("Release manifest too large");
                    }
                    output.write(buffer, 0, read);
                }
                // A body that is not a JSON object throws JSONException, which callers handle
                // exactly like a network failure.
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Releases the connection on every path, including the status and size errors.
            connection.disconnect();
        }
    }

    /**
     * Clears the in-progress state first on the UI thread, then skips the action if the activity
     * is finishing or destroyed, so no dialog or toast is attached to a dead window.
     */
    private static void finish(Settings settings, Runnable action) {
        settings.runOnUiThread(() -> {
            settings.finishUpdateCheck();
            if (!settings.isFinishing() && !settings.isDestroyed()) action.run();
        });
    }

    private static void show(Settings settings, String versionName, String notes, Uri download) {
        new AlertDialog.Builder(settings)
                .setTitle("나만의시계 v" + versionName)
                .setMessage(notes.isEmpty() ? "새 버전을 내려받을 수 있습니다." : notes)
                .setNegativeButton("나중에", null)
                .setPositiveButton("APK 다운로드", (dialog, which) -> {
                    try {
                        // Hands the URI to whichever app handles the link; when none exists, a
                        // toast reports it instead of crashing.
                        settings.startActivity(new Intent(Intent.ACTION_VIEW, download));
                    } catch (ActivityNotFoundException ex) {
                        message(settings, "다운로드 주소를 열 수 없습니다.");
                    }
                })
                .show();
    }

    private static void message(Settings settings, String text) {
        Toast.makeText(settings, text, Toast.LENGTH_LONG).show();
    }
}

/*
 * Fetches a JSON release manifest over HTTPS and compares its version for this device's platform
 * against the running version. addControls adds a re-check button, a status label and a hidden
 * download button to a page; a click runs checkAsync. checkAsync calls newerVersion on a new
 * background thread, then posts the outcome back to the UI thread. newerVersion reads the manifest
 * through readVersion and compares with compareVersions, which orders plain x.y.z numbers.
 */
package com.cymezo.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Reads the published release manifest and offers the download page for newer versions. */
public final class ProjectionUpdates {
    /**
     * Base for both the manifest address and the download page; each appends its own relative
     * path.
     */
    private static final String SITE = "https://downloads.example/cybercast/";
    /**
     * Hard cap on the manifest body; reading stops with an IOException once the body would pass 16
     * KiB.
     */
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;

    /** Adds a re-check button and prepared manual-download action below page content. */
    static Button addControls(Activity activity, ProjectionStyle style,
                              LinearLayout page, String current,
                              Consumer<String> onResult) {
        // Platform key is "phone" for one specific package id and "tablet" for any other; it
        // selects the manifest entry and the download page fragment.
        String platform = "com.cymezo.glassesbridge".equals(activity.getPackageName())
                ? "phone" : "tablet";
        TextView status = style.label("", 13, style.secondary, false);
        status.setGravity(Gravity.CENTER);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        // If no installed activity can handle the view intent, a toast is shown instead of letting
        // the exception escape the click.
        Button download = style.button("前往下载页", ProjectionStyle.Action.PRIMARY, () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(SITE + "downloads/#" + platform)));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, ProjectionLanguage.text("此设备没有可打开下载页的浏览器。"),
                        Toast.LENGTH_SHORT).show();
            }
        });
        download.setVisibility(View.GONE);
        // Created with an empty action because the real listener refers to recheck itself, which
        // cannot be captured inside its own initializer.
        Button recheck = style.button("重新检查", ProjectionStyle.Action.SECONDARY, () -> { });
        recheck.setOnClickListener(v -> {
            // Disabled until either callback re-enables it, so checks never overlap; hiding
            // download keeps an earlier result from showing during the new check.
            recheck.setEnabled(false);
            download.setVisibility(View.GONE);
            status.setText(ProjectionLanguage.text("正在检查更新…"));
            status.setVisibility(View.VISIBLE);
            checkAsync(activity, current, newer -> {
                // Runs before the attach check, so the caller also gets the result (null when
                // already current) after the page is gone.
                onResult.accept(newer);
                if (!recheck.isAttachedToWindow()) return;
                recheck.setEnabled(true);
                status.setText(ProjectionLanguage.text(
                        newer == null ? "当前已是最新版"
                                : "发现新版 v" + newer + " · 当前 v" + current));
                download.setVisibility(newer == null ? View.GONE : View.VISIBLE);
            }, () -> {
                if (!recheck.isAttachedToWindow()) return;
                recheck.setEnabled(true);
                status.setText(ProjectionLanguage.text("暂时无法检查更新，请联网后重试。"));
            });
        });
        style.add(page, recheck, 10);
        style.add(page, status, 6);
        style.add(page, download, 6);
        return recheck;
    }

    /** Checks off the UI thread and reports a newer version string, if any, back on the UI thread. */
    static void checkAsync(Activity activity, String current,
                           Consumer<String> onResult, Runnable onError) {
        String platform = "com.cymezo.glassesbridge".equals(activity.getPackageName())
                ? "phone" : "tablet";
        // Each call starts its own named thread; the network work never runs on the UI thread.
        new Thread(() -> {
            try {
                // Any failure here goes to onError: network, non-200 status, oversized body, bad
                // JSON or an invalid version string.
                String newer = newerVersion(platform, current);
                activity.runOnUiThread(() -> {
                    // Neither callback runs once the activity is finishing or destroyed.
                    if (!activity.isFinishing() && !activity.isDestroyed()) onResult.accept(newer);
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) onError.run();
                });
            }
        }, "ProjectionUpdateCheck").start();
    }

    /** Returns the published version only when it is newer than {@code current}. */
    public static String newerVersion(String platform, String current) throws Exception {
        String latest = readVersion(platform);
        // Example: latest "1.10.0" and current "1.9.3" compare as 10 > 9, so "1.10.0" is returned;
        // an equal or older latest gives null.
        return compareVersions(latest, current) > 0 ? latest : null;
    }

    private static String readVersion(String platform) throws Exception {
        // The cast holds because the address is https; openConnection then returns an HTTPS
        // connection.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                SITE + "downloads/manifest.json").openConnection();
        try {
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout(6_000);
            // Redirects are not followed, so a 3xx answer fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // Only 200 is accepted; every other code is reported as unavailable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update manifest unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Checked before writing, so the body never exceeds the cap: 14336 bytes held
                    // plus a 4096-byte read gives 18432 > 16384 and throws.
                    if (body.size() + read > MAX_MANIFEST_BYTES) {
                        throw new IOException("Update manifest too large");
                    }
                    body.write(buffer, 0, read);
                }
                // Expects platforms → <platform> → version; a missing key throws JSONException to
                // the caller.
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8))
                        .getJSONObject("platforms").getJSONObject(platform).getString("version");
            }
        } finally {
            // Runs on success and on every exception, including those from parsing.
            connection.disconnect();
        }
    }

    static int compareVersions(String first, String second) {
        // Both sides must be exactly three dot-separated groups of 1–6 digits, so "1.2" or
        // "v1.2.3" throw; six digits always fit in an int.
        if (!first.matches("[0-9]{1,6}(\\.[0-9]{1,6}){2}")
                || !second.matches("[0-9]{1,6}(\\.[0-9]{1,6}){2}"))
            throw new IllegalArgumentException("Invalid release version");
        String[] left = first.split("\\.");
        String[] right = second.split("\\.");
        for (int i = 0; i < 3; i++) {
            // Compares numbers, not text: "1.10.0" vs "1.9.0" gives 10 > 9.
            int result = Integer.compare(Integer.parseInt(left[i]), Integer.parseInt(right[i]));
            if (result != 0) return result;
        }
        return 0;
    }

}

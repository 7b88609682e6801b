/*
 * The app's display language, 简体中文 or English. The Chinese text in the code is the key; in
 * English, text looks it up in the asset strings-en.json (the same table the web viewer loads)
 * and falls back to the Chinese text. The choice is kept in SharedPreferences, and select
 * recreates the activity so every view is built again in the new language.
 */
package com.cymezo.ui;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ProjectionLanguage {
    private static volatile boolean english;
    private static volatile JSONObject table = new JSONObject();

    private ProjectionLanguage() { }

    public static void initialize(Activity activity) {
        english = activity.getSharedPreferences("language", Activity.MODE_PRIVATE)
                .getBoolean("english", false);
        if (english && table.length() == 0) {
            try (InputStream input = activity.getAssets().open("strings-en.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) >= 0; ) output.write(buffer, 0, count);
                table = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                Log.w("LeqiUI", "English strings unavailable", e);
            }
        }
    }

    public static boolean isEnglish() { return english; }

    public static void select(Activity activity, boolean useEnglish) {
        activity.getSharedPreferences("language", Activity.MODE_PRIVATE).edit()
                .putBoolean("english", useEnglish).apply();
        english = useEnglish;
        activity.recreate();
    }

    public static String text(String chinese) {
        if (!english || chinese == null) return chinese;
        return table.optString(chinese, chinese);
    }

    public static CharSequence text(CharSequence chinese) {
        if (!english || chinese == null || chinese instanceof android.text.Spanned) return chinese;
        return text(chinese.toString());
    }
}

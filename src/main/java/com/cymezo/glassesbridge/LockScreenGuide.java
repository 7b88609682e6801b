/*
 * Guides the user to let this app keep running after the phone locks, with instructions chosen
 * from a lowercase vendor string built from the manufacturer and brand. offerOnce shows an intro
 * dialog at most once per install, tracked by a private preference flag, and its confirm button
 * leads into showSteps. showSteps picks one of four instruction sets by vendor and offers a button
 * that runs openSettings. Only on the generic path does openSettings try the battery-optimization
 * list before the main Settings screen. That same generic path is the only one where an existing
 * battery-optimization exemption counts as already done.
 */
package com.cymezo.glassesbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymezo.ui.ProjectionIcons;
import com.cymezo.ui.ProjectionLanguage;
import com.cymezo.ui.ProjectionStyle;

import java.util.Locale;

final class LockScreenGuide {
    /**
     * Preference key in the "lock_screen_cast" file; once it is true, offerOnce returns without
     * showing anything.
     */
    private static final String OFFER_SHOWN = "first_lock_screen_offer_shown";
    private final Activity activity;
    private final ProjectionStyle style;
    private final SharedPreferences preferences;
    /**
     * Manufacturer and brand are joined and lowercased with Locale.ROOT, so the substring checks
     * ignore case and the device locale; for example "Xiaomi Redmi" becomes "xiaomi redmi", which
     * isXiaomi matches.
     */
    private final String vendor = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);

    LockScreenGuide(Activity activity, ProjectionStyle style) {
        this.activity = activity;
        this.style = style;
        preferences = activity.getSharedPreferences("lock_screen_cast", Activity.MODE_PRIVATE);
    }

    /**
     * The early return for a generic device that is already exempt does not set the flag, so a
     * later call can still offer if the exemption is revoked. Otherwise the flag is written before
     * the dialog appears, so closing the dialog any way still counts as shown.
     */
    void offerOnce() {
        if (preferences.getBoolean(OFFER_SHOWN, false)
                || (isStockGuide() && batteryUnrestricted())) {
            return;
        }
        preferences.edit().putBoolean(OFFER_SHOWN, true).apply();
        // A one-element array lets the click lambda reach the dialog returned by showModernDialog,
        // which does not exist yet when the lambda is created; the lambda runs only on click,
        // after dialog[0] is set.
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = style.showModernDialog(
                "想锁屏后继续投屏？",
                "部分手机锁屏后会暂停投屏，可以先允许此 App 在后台运行。",
                null,
                "去设置",
                () -> {
                    dialog[0].dismiss();
                    showSteps();
                },
                "暂不",
                null,
                null);
    }

    /**
     * Builds two icon rows: first where to find the setting, then what to change for this app,
     * naming the app by its displayed label. Vivo/iqoo is tested first, then honor/huawei, then
     * the Xiaomi family; every other device gets the generic battery-optimization text.
     */
    void showSteps() {
        LinearLayout content = style.column();
        String app = activity.getApplicationInfo()
                .loadLabel(activity.getPackageManager()).toString();
        String detail;
        String location;
        if (vendor.contains("vivo") || vendor.contains("iqoo")) {
            location = "在手机的「设置」里搜索「后台耗电管理」。";
            detail = "找到「" + app + "」，选择「允许后台高耗电」或「允许后台耗电」。";
        } else if (vendor.contains("honor") || vendor.contains("huawei")) {
            location = "在手机的「设置」里搜索「应用启动管理」。";
            detail = "找到「" + app + "」，关闭自动管理，再打开「允许后台活动」。";
        } else if (isXiaomi()) {
            location = "在手机的「设置」里搜索「应用智能省电」。";
            detail = "找到「" + app + "」，将后台省电限制设为「无限制」（如有此选项）。";
        } else {
            location = "在系统的电池优化列表里找到「" + app + "」。";
            detail = "允许此 App 忽略电池优化。若手机另有后台活动开关，也可按需开启。";
        }
        style.add(content, step(ProjectionIcons.Icon.SETTINGS, location), 0);
        style.add(content, step(ProjectionIcons.Icon.PHONE, detail), 12);
        // Only the generic steps ask for the system battery exemption, so this confirmation is
        // shown only on that path, when the exemption is already granted.
        if (isStockGuide() && batteryUnrestricted()) {
            style.add(content, style.label("系统电池优化已放行。",
                    13, style.secondary, false), 12);
        }
        style.showModernDialog("锁屏后继续投屏", null, content,
                "打开手机设置", this::openSettings, "关闭", null, null);
    }

    /**
     * One instruction row: a 38dp icon tile with 8dp padding, then a label with width 0 and weight
     * 1 that takes the remaining width and wraps.
     */
    private View step(ProjectionIcons.Icon icon, String text) {
        LinearLayout row = style.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(
                ProjectionIcons.drawable(activity, icon, style.brand, 22));
        // The label carries the meaning, so screen readers skip the decorative icon.
        image.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setBackground(style.shape(style.surfaceAlt, style.line, 10));
        image.setPadding(style.dp(8), style.dp(8), style.dp(8), style.dp(8));
        row.addView(image, new LinearLayout.LayoutParams(
                style.dp(38), style.dp(38)));
        TextView label = style.label(text, 14.5f, style.text, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(style.dp(12));
        row.addView(label, params);
        return row;
    }

    private boolean isXiaomi() {
        return vendor.contains("xiaomi") || vendor.contains("redmi")
                || vendor.contains("poco");
    }

    /**
     * True exactly when none of the vendor branches in showSteps apply, which keeps the checks
     * here and in openSettings in step with the text shown.
     */
    private boolean isStockGuide() {
        return !vendor.contains("vivo") && !vendor.contains("iqoo")
                && !vendor.contains("honor") && !vendor.contains("huawei")
                && !isXiaomi();
    }

    /**
     * A missing PowerManager counts as not exempt, so the offer is still shown rather than
     * skipped.
     */
    private boolean batteryUnrestricted() {
        PowerManager power = activity.getSystemService(PowerManager.class);
        return power != null && power.isIgnoringBatteryOptimizations(
                activity.getPackageName());
    }

    /**
     * Vendor paths go straight to the main Settings screen, where their steps start with a search.
     * The toast appears only when every launch attempt fails.
     */
    private void openSettings() {
        if (isStockGuide() && open(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
            return;
        }
        if (!open(Settings.ACTION_SETTINGS)) {
            Toast.makeText(activity, ProjectionLanguage.text("请从手机桌面打开「设置」。"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports failure instead of throwing when no activity handles the action or the launch is
     * refused, which lets openSettings fall back.
     */
    private boolean open(String action) {
        try {
            activity.startActivity(new Intent(action));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}

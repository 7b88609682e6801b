/*
 * Helps the user get the phone and the viewing device onto a network where they can reach each
 * other. show offers three Wi-Fi kinds, and each choice opens a numbered-step dialog built by
 * instructions. The company/public choice and the "还连不上" button on retryable dialogs both lead to
 * the hotspot steps. Every dialog can open the system Wi-Fi settings.
 */
package com.cymezo.glassesbridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymezo.ui.ProjectionLanguage;
import com.cymezo.ui.ProjectionStyle;

final class NetworkGuide {
    private final Activity activity;
    private final ProjectionStyle style;

    NetworkGuide(Activity activity, ProjectionStyle style) {
        this.activity = activity;
        this.style = style;
    }

    void show() {
        style.showOptionSheet("你连的是哪种 Wi-Fi？",
                new String[]{"家里或普通 Wi-Fi", "公司或公共 Wi-Fi", "酒店 Wi-Fi，要先登录"},
                choice -> {
                    // The choice index follows the array order; any index other than 0 or 1 falls
                    // to the hotel-login branch through default.
                    switch (choice) {
                        case 0:
                            instructions("连到同一个 Wi-Fi", true,
                                    "让接眼镜的安卓手机和观看设备连上同一个 Wi-Fi。",
                                    "如果连的是访客网络，试试主网络。",
                                    "回到手机 App，显示投屏码，再用观看设备扫码。");
                            break;
                        case 1:
                            hotspot("公司或公共 Wi-Fi 可能不允许设备互相连接。遇到这种情况，可以换手机热点。");
                            break;
                        default:
                            instructions("先完成酒店 Wi-Fi 登录", true,
                                    "在安卓手机和观看设备上分别打开浏览器，完成酒店的 Wi-Fi 登录。",
                                    "回到手机 App，显示投屏码，再用观看设备扫码。");
                            break;
                    }
                });
    }

    /**
     * Passes retryable as false, so the hotspot dialog has no third button and the chain ends here
     * instead of reopening itself.
     */
    private void hotspot(String title) {
        instructions("试试手机热点", false, title,
                "用另一部手机开热点。",
                "让接眼镜的安卓手机和观看设备都连上这个热点。",
                "回到手机 App，重新显示投屏码。");
    }

    /**
     * Steps are numbered from 1 in the given order. The first row has no top gap, later rows get
     * 10dp, and the closing note gets 16dp.
     */
    private void instructions(String title, boolean retryable, String... steps) {
        LinearLayout content = style.column();
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = style.row();
            row.setGravity(Gravity.TOP);
            TextView number = style.centeredLabel(String.valueOf(i + 1),
                    12, style.brand, true);
            number.setBackground(style.shape(style.surfaceAlt, style.line, 999));
            int size = style.dp(24);
            // Fixed 24dp square for the number badge, nudged down 2dp to line up with the first
            // line of the step text.
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(size, size);
            numberParams.topMargin = style.dp(2);
            row.addView(number, numberParams);
            TextView text = style.label(steps[i], 14.5f, style.text, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMarginStart(style.dp(10));
            row.addView(text, params);
            style.add(content, row, i == 0 ? 0 : 10);
        }
        TextView note = style.statusBadge(
                "换网后，若原来的投屏还开着，先点底部的「结束投屏」。",
                ProjectionStyle.StatusTone.INFO);
        style.add(content, note, 16);
        // The third button's label and action are both null together when the dialog is not
        // retryable.
        style.showModernDialog(title, null, content, "打开 Wi-Fi 设置",
                this::openWifi, "返回", retryable ? "还连不上" : null,
                retryable ? this::needHotspot : null);
    }

    private void needHotspot() {
        hotspot("有些 Wi-Fi 会阻止设备互相连接。");
    }

    /**
     * Only ActivityNotFoundException is caught; the toast then tells the user to open Wi-Fi from
     * the phone's settings.
     */
    private void openWifi() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, ProjectionLanguage.text("请在手机设置里打开 Wi-Fi"),
                    Toast.LENGTH_SHORT).show();
        }
    }
}

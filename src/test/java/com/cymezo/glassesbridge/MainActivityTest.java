/*
 * Drives MainActivity through AppHost as a user would: each test taps labels and waits for texts.
 * It then checks the screen's text, the clipboard, the stub glasses' recorded shell commands and
 * control messages, or the HTTP server whose URL the pairing QR code carries. Labels are the app's
 * own UI strings, so a test fails if their wording changes.
 */
package com.cymezo.glassesbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh host, first
     * screen and stub glasses.
     */
    private final AppHost host = new AppHost();

    /** Ends what a test left casting, so its threads don't slow the next tests. */
    @org.junit.After public void endCast() {
        // Runs after every test, including those that never started a cast.
        host.service.destroy();
    }

    private void waitUntil(String text) {
        // Up to 100 rounds of a 100 ms waitFor, about ten seconds. The final assertion's message
        // is the whole screen text, to show what appeared instead.
        for (int i = 0; i < 100 && !host.texts().contains(text); i++) host.waitFor(100);
        assertTrue(host.texts(), host.texts().contains(text));
    }

    private String qrUrl() throws Exception {
        // Takes the bitmap from the ImageView described by the pairing-code label, so its drawable
        // must be a BitmapDrawable. ZXing decodes its ARGB pixels, and the result is the cast URL
        // that the tests fetch from.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) host.find("投屏配对二维码")).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-200 status returns null instead of throwing, so callers can poll until a resource
        // exists.
        if (connection.getResponseCode() != 200) return null;
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            input.transferTo(body);
            return body.toByteArray();
        }
    }

    @Test public void firstScreenShowsStartButtons() {
        String texts = host.texts();
        // texts joins every shown text with newlines, so contains finds a label anywhere on
        // screen.
        assertTrue(texts, texts.contains("扫描投屏码") && texts.contains("投到 iPhone / iPad"));
        assertTrue(texts, texts.contains("已识别眼镜，可以开始投屏"));
    }

    @Test public void qrCastShowsTheCodeOfItsServerAndEndCastReturnsHome() throws Exception {
        host.tap("显示投屏码");
        waitUntil("投屏已就绪");
        assertTrue(host.texts().contains("用电脑或安卓平板扫码"));
        String url = qrUrl();
        assertTrue(url, new String(get(url), StandardCharsets.UTF_8).contains("<html"));
        host.tap("其他连接方式");
        // For a URL ending in 32 lowercase hex digits and a slash, only those digits remain; any
        // other URL passes through whole and the next assertion fails.
        String token = url.replaceAll(".*/([0-9a-f]{32})/$", "$1");
        assertTrue(host.texts(), host.texts().contains("配对码 " + token));
        host.tap("复制配对码");
        assertEquals(token, host.app.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        host.tap("收起投屏码");
        assertTrue(host.find("投屏配对二维码") == null);
        host.tap("显示投屏码");
        host.waitFor(200);
        // Showing the code again must give the same URL, so folding the code away keeps the cast's
        // server and token.
        assertEquals(url, qrUrl());
        host.tap("语言");
        host.tap("English");
        // While casting, a language change is refused with a toast, which texts lists after
        // "[toast]".
        assertTrue(host.texts(), host.texts().contains("[toast] 请结束当前投屏后再更改语言。"));
        // Closes the language dialog, because back goes to the latest showing dialog first.
        host.back();
        // The user allows the bridge's notification when the system asks.
        host.tap("允许显示桥接通知");
        // The tap must have raised a notification permission request; AppHost's settle grants it,
        // after which the prompt row must be gone.
        String[] asked = org.robolectric.Shadows.shadowOf(host.activity.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        assertFalse(host.texts(), host.texts().contains("允许显示桥接通知"));
        host.tap("结束投屏");
        waitUntil("扫描投屏码");
    }

    @Test public void englishRelabelsTheFirstScreenAndSurvivesARestart() {
        host.tap("语言");
        host.tap("English");
        host.waitFor(300);
        // (?s) lets the pattern span lines, so any CJK ideograph anywhere on screen fails the
        // test.
        assertFalse(host.texts(), host.texts().matches("(?s).*[\\u4e00-\\u9fff].*"));
        assertTrue(host.texts(), host.texts().contains("Scan cast code"));
        StringBuilder restarted = new StringBuilder();
        // A second MainActivity built outside the host must already read English, so the choice
        // outlasts the first activity; collect reads its window directly.
        AppHost.collect(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView(), restarted);
        assertTrue(restarted.toString(), restarted.toString().contains("Glasses found, ready to cast"));
    }

    @Test public void webCastServesHlsAndLowLatencyVideo() throws Exception {
        host.tap("投到 iPhone / iPad");
        waitUntil("用 iPhone 或 iPad 扫码");
        String url = qrUrl();
        byte[] playlist = null;
        // Up to 60 rounds of about 100 ms, fetching until the server answers the playlist with
        // 200.
        for (int i = 0; i < 60 && playlist == null; i++) {
            host.waitFor(100);
            playlist = get(url + "live.m3u8");
        }
        assertNotNull("no playlist", playlist);
        String text = new String(playlist, StandardCharsets.US_ASCII);
        // Line index 5 is taken as the first segment's URI, relative to the cast URL, which ties
        // the test to the playlist's exact header lines.
        String first = text.split("\n")[5];
        byte[] segment = get(url + first);
        // 0x47 is the MPEG transport stream sync byte and packets are 188 bytes long, so bytes 0
        // and 188 must both begin packets.
        assertEquals(0x47, segment[0]);
        assertEquals(0x47, segment[188]);
        String status = new String(get(url + "status"), StandardCharsets.US_ASCII);
        // Pulls the number after "generation": from the status JSON; it names the init and
        // fragment paths below.
        String generation = status.replaceAll(".*\"generation\":([0-9]+).*", "$1");
        // avc1.42 is the start of an H.264 Baseline profile codec string.
        assertTrue(status, status.contains("\"codec\":\"avc1.42"));
        // In an MP4 box, bytes 4 to 7 hold the type, so the init segment must begin with ftyp and
        // the first fragment with moof.
        assertEquals("ftyp", new String(get(url + "init/" + generation), 4, 4, StandardCharsets.US_ASCII));
        assertEquals("moof", new String(get(url + "frames/" + generation + "/0"), 4, 4, StandardCharsets.US_ASCII));
        // A LAN viewer reports playing: the code folds away and the lock-screen offer comes once.
        get(url + "playing");
        waitUntil("想锁屏后继续投屏？");
        assertTrue(host.find("投屏配对二维码") == null);
    }

    @Test public void previewOnlyShowsTheGlassesSwitchesViewsAndForwardsTouches() {
        host.tap("在手机上看");
        waitUntil("眼镜画面已打开");
        // The immersive view starts the glasses camera with head tracking over ADB.
        host.waitFor(1000);
        host.tap("视角");
        host.tap("沉浸式");
        // Polls for about three seconds until the stub glasses record a shell command that selects
        // the camera source.
        for (int i = 0; i < 30 && host.glasses.shellCommands.stream().noneMatch(c -> c.contains("video_source=camera")); i++)
            host.waitFor(100);
        assertTrue(host.glasses.shellCommands.toString(), host.glasses.shellCommands.stream()
                .anyMatch(c -> c.startsWith("LEQI_HEAD_TRACKING=1") && c.contains("video_source=camera")));
        // The view button shows the current view; third person runs on the phone's front camera.
        host.tap("沉浸式");
        // tap returns false when no shown view has the label, so this checks that the view menu
        // offers third person.
        assertTrue(host.tap("第三人称"));
        host.waitFor(500);
        assertNotNull(host.texts(), host.find("第三人称"));
        // This message would appear if the front camera that AppHost registers could not be used.
        assertFalse(host.texts(), host.texts().contains("前置摄像头暂不可用"));
        // A touch reaches the glasses' control channel; a double tap is Back.
        host.touch("眼镜实时画面");
        for (int i = 0; i < 30 && host.glasses.controlMessages.isEmpty(); i++) host.waitFor(100);
        // touch sends a down and an up 50 ms apart; the first recorded message's first byte must
        // be 2.
        assertEquals(2, host.glasses.controlMessages.get(0)[0]);
        // The pause keeps this touch from pairing with the next two as a double tap.
        host.waitFor(500);
        host.touch("眼镜实时画面");
        host.touch("眼镜实时画面");
        // Waits for a message with byte 0 equal to 0 and byte 5 equal to 4, Android's
        // KEYCODE_BACK.
        for (int i = 0; i < 30 && host.glasses.controlMessages.stream().noneMatch(m -> m[0] == 0 && m[5] == 4); i++) host.waitFor(100);
        assertTrue(host.glasses.controlMessages.stream().anyMatch(m -> m[0] == 0 && m[5] == 4));
        // A swipe along the temple strip moves through the glasses' launcher menu with D-pad keys.
        host.glasses.menuIndex = 0;
        // A rightward swipe runs from 10% to 90% of the strip's width in 11 points, 25 ms apart.
        host.swipe("‹  镜腿手势区  ›", true);
        for (int i = 0; i < 30 && host.glasses.menuIndex == 0; i++) host.waitFor(100);
        assertEquals(1, host.glasses.menuIndex);
        // A tap, then a swipe from the same spot: the tap still confirms (Enter) before the swipe's key.
        host.glasses.controlMessages.clear();
        View strip = host.find("‹  镜腿手势区  ›");
        // These events carry hand-set times instead of waiting. A down and an up at the centre
        // come 50 ms apart. Then, 100 ms after the first down, a down at the same spot moves a
        // quarter width right and lifts 100 ms later.
        long t = android.os.SystemClock.uptimeMillis();
        float x = strip.getWidth() / 2f, to = x + strip.getWidth() / 4f;
        touchAt(strip, t, t, MotionEvent.ACTION_DOWN, x);
        touchAt(strip, t, t + 50, MotionEvent.ACTION_UP, x);
        touchAt(strip, t + 100, t + 100, MotionEvent.ACTION_DOWN, x);
        touchAt(strip, t + 100, t + 150, MotionEvent.ACTION_MOVE, to);
        touchAt(strip, t + 100, t + 200, MotionEvent.ACTION_UP, to);
        // Key messages are those whose bytes 0 and 1 are both 0, mapped to byte 5 as the key code,
        // in arrival order.
        java.util.function.Supplier<java.util.List<Byte>> keys = () -> host.glasses.controlMessages.stream()
                .filter(m -> m[0] == 0 && m[1] == 0).map(m -> m[5]).collect(java.util.stream.Collectors.toList());
        for (int i = 0; i < 30 && keys.get().size() < 2; i++) host.waitFor(100);
        // 66 is Android's KEYCODE_ENTER, from the tap. The swipe's key may be DPAD_LEFT (21) or
        // DPAD_RIGHT (22), so the direction is left open.
        assertEquals(66, (int) keys.get().get(0));
        assertTrue(keys.get().toString(), keys.get().get(1) == 21 || keys.get().get(1) == 22);
    }

    private static void touchAt(View view, long downAt, long time, int action, float x) {
        // Down time and event time come from the caller, the point sits at the view's vertical
        // centre, and meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, time, action, x, view.getHeight() / 2f, 0));
    }

    @Test public void previewSavesAScreenshotARecordingWithSoundAndPlaysGlassesSoundOnThePhone() {
        host.tap("在手机上看");
        waitUntil("眼镜画面已打开");
        host.waitFor(1000);
        host.tap("截图");
        // The toast text comes from ShadowToast through texts, not from a shown view.
        waitUntil("[toast] 截图已保存到相册");
        host.tap("手机外放");
        waitUntil("手机外放中");
        host.tap("手机外放中");
        waitUntil("手机外放");
        host.tap("全屏");
        assertTrue(host.texts().contains("退出全屏"));
        host.back();
        // back, with no dialog or scanner open, goes to the activity, which must leave fullscreen.
        assertFalse(host.texts().contains("退出全屏"));
        host.tap("录屏");
        // Waits until the recording button shows two seconds of elapsed time.
        waitUntil("停止录屏 00:02");
        // The trailing "…" lets this label match the stop button whatever the timer reads by now.
        host.tap("停止录屏…");
        waitUntil("[toast] 录屏已连同声音保存到相册");
    }

    @Test public void helpGuidesAndDiagnostics() {
        host.tap("连接帮助");
        assertTrue(host.texts(), host.texts().contains("打开「眼镜 ADB 调试」"));
        host.tap("锁屏后继续投屏");
        assertTrue(host.texts(), host.texts().contains("允许此 App 忽略电池优化。"));
        host.tap("打开手机设置");
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                org.robolectric.Shadows.shadowOf(host.app).getNextStartedActivity().getAction());
        host.back();
        host.tap("投屏连不上？");
        host.tap("家里或普通 Wi-Fi");
        assertTrue(host.texts(), host.texts().contains("让接眼镜的安卓手机和观看设备连上同一个 Wi-Fi。"));
        host.back();
        host.tap("设置");
        host.tap("复制诊断信息");
        // The toast is checked right away, since tap settles the main looper before returning.
        assertTrue(host.texts().contains("[toast] 诊断信息已复制，可发送给作者排查"));
        android.content.ClipboardManager clipboard = host.app.getSystemService(android.content.ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("设备："));
    }

    @Test public void footerChecksForUpdatesAndShowsAbout() {
        host.tap("检查更新");
        waitUntil("暂时无法检查更新，请联网后重试。");
        assertTrue(host.texts().contains("当前版本 v1.0.0"));
        host.back();
        host.tap("关于");
        // Bracketed texts come from content descriptions of views without text, as AppHost.collect
        // writes them.
        assertTrue(host.texts(), host.texts().contains("[示例频道的视频号码]"));
        host.tap("添加微信");
        assertTrue(host.texts(), host.texts().contains("[示例作者的微信二维码]"));
    }

    @Test public void aRefusedUsbPermissionRestoresTheButtons() {
        android.hardware.usb.UsbManager usb = host.app.getSystemService(android.hardware.usb.UsbManager.class);
        // Without USB permission for the stub glasses, the start button must be disabled while the
        // system is asked.
        org.robolectric.Shadows.shadowOf(usb).revokePermission(host.glasses.device, host.app.getPackageName());
        host.tap("显示投屏码");
        assertFalse(host.find("显示投屏码").isEnabled());
        // The system dialog's answer: the app's PendingIntent with the device, permission not given.
        host.activity.get().sendBroadcast(new android.content.Intent("com.cymezo.glassesbridge.USB_PERMISSION")
                .setPackage(host.app.getPackageName()).putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, host.glasses.device));
        // The broadcast has no EXTRA_PERMISSION_GRANTED extra, which reads as refused; settle
        // delivers it.
        host.settle();
        assertTrue(host.texts(), host.texts().contains("请重试，并在系统弹窗里点「允许」或「确定」。"));
        assertTrue(host.find("显示投屏码").isEnabled());
    }

    @Test public void aScannedDesktopCodeStartsACastThatInvitesTheReceiver() {
        host.tap("扫描投屏码");
        // back goes to the scanner when no dialog shows, and AppHost closes the finished scanner
        // on the next settle.
        host.back();
        assertFalse(host.texts(), host.texts().contains("把电脑或安卓平板显示的投屏码放进取景框。"));
        host.tap("扫描投屏码");
        // A QR text that is not a receiver code leaves the scanner open with a hint.
        assertTrue(host.scan("https://example.com/x"));
        assertTrue(host.texts(), host.texts().contains("请扫电脑或安卓平板 App 显示的投屏码。"));
        // A receiver that no network of this phone reaches.
        assertTrue(host.scan("rokid-desktop/1|198.51.100.20|37845|" + "ab".repeat(32)));
        waitUntil("无法连接电脑，请确认两台设备在同一 Wi-Fi。");
        assertTrue(host.texts(), host.texts().contains("结束投屏"));
    }

    @Test public void withoutGlassesTheStartSaysWhatToFix() {
        host.glasses.detach(host.app);
        // detach only changes the stub device; the broadcast is what tells the activity.
        host.activity.get().sendBroadcast(new android.content.Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED));
        host.settle();
        assertTrue(host.texts(), host.texts().contains("请用支持数据传输的 USB-C 线连接"));
        host.tap("显示投屏码");
        assertTrue(host.texts(), host.texts().contains("未看到眼镜。请确认已打开「眼镜 ADB 调试」"));
        host.tap("扫描投屏码");
        assertTrue(host.texts(), host.texts().contains("请先接好眼镜。"));
    }

    @Test @org.robolectric.annotation.Config(qualifiers = "night")
    public void nightModeUsesTheDarkTheme() {
        // A luminance below 0.1 is a near-black status bar, and above 0.9 is a near-white title.
        assertTrue(android.graphics.Color.luminance(host.activity.get().getWindow().getStatusBarColor()) < 0.1f);
        android.widget.TextView title = (android.widget.TextView) host.find("眼镜投屏");
        assertTrue(android.graphics.Color.luminance(title.getCurrentTextColor()) > 0.9f);
    }

    @Test public void previewComesBackAfterRotation() {
        host.tap("在手机上看");
        waitUntil("眼镜画面已打开");
        // recreate replaces the activity as a rotation does; the preview must then be shown and
        // have a frame within 1.5 s.
        host.activity.recreate();
        host.waitFor(1500);
        View preview = find(host.activity.get().getWindow().getDecorView(), PhonePreview.class);
        assertTrue(preview.isShown() && ((PhonePreview) preview).isFrameReady());
    }

    @Test public void routerCodeIsCheckedBeforeItIsSaved() {
        host.tap("设置");
        host.tap("路由器固定码");
        // The part after the colon is too short, which gets the exact error text.
        host.type("路由器配对码", "192.168.1.1:12");
        host.tap("保存");
        assertEquals("请粘贴完整的路由器配对码", ((android.widget.EditText) host.find("路由器配对码")).getError().toString());
        // A full 32-digit code with a public address still gets an error, so the address itself is
        // checked.
        host.type("路由器配对码", "8.8.8.8:" + "0f".repeat(16));
        host.tap("保存");
        assertNotNull(((android.widget.EditText) host.find("路由器配对码")).getError());
        // A private address with the same code is accepted and saved.
        host.type("路由器配对码", "192.168.1.1:" + "0f".repeat(16));
        host.tap("保存");
        assertTrue(host.texts(), host.texts().contains("[toast] 下次开始网页投屏时，固定码会生效"));
        host.tap("设置");
        assertTrue(host.texts(), host.texts().contains("路由器固定码 · 已设置"));
    }

    /**
     * Depth-first, parent before children, returning the first view of the type or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}

package com.cymezo.glassesbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import com.cymezo.stubs.GlassesDevice;
import com.cymezo.ui.ProjectionQrScanner;
import com.cymezo.ui.ProjectionQrScannerTest;

import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of the Android system around the app under Robolectric: it hands MainActivity
 * the real BridgeService binder, delivers the service starts MainActivity asks for, and lets a
 * caller touch, type and read the screen as a user would.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class).create();
    ActivityController<MainActivity> activity;
    final GlassesDevice glasses = GlassesDevice.attach(app);
    private int starts;
    private ActivityController<DesktopScanActivity> scanner;
    private Intent scanning;
    private ShadowActivity.PermissionsRequest answered;

    AppHost() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        joinWifi();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The phone's front camera, with the sizes its preview and analysis streams can use.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(ImageFormat.YUV_420_888, new Size(320, 180)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        // The phone's built-in speaker, and its AAC decoder (jcodec's).
        shadowOf(app.getSystemService(android.media.AudioManager.class)).setOutputDevices(java.util.Collections.singletonList(
                org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder()
                        .setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 16384, new AacDecoder()));
        // The phone's hardware H.264 decoder: each access unit in gives one picture out.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                4 * 1024 * 1024, 16, (in, out) -> out.put(new byte[Math.min(16, in.remaining())])));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BridgeService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        settle();
    }

    /** The phone's Wi-Fi is this machine's own IPv4 network (not loopback), so casts are served on its address. */
    private void joinWifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InterfaceAddress address : face.getInterfaceAddresses())
                    if (address.getAddress() instanceof Inet4Address && !face.isLoopback()) {
                        properties.addLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
                        // Each address's subnet is on-link, as Android lists it.
                        properties.addRoute(new android.net.RouteInfo(new android.net.IpPrefix(
                                address.getAddress(), address.getNetworkPrefixLength()), null, null));
                    }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(connectivity).setLinkProperties(network, properties);
    }

    /** Runs what is queued on the main thread and delivers each requested service start. */
    void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            closeScanner();
            openScanner();
            allowPermissions();
            for (View root : roots()) composite(root);
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) return;
            service.withIntent(started).startCommand(0, ++starts);
        }
    }

    /** Decodes each AAC frame to 16-bit little-endian PCM, set up from the format's csd-0. */
    private static final class AacDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private org.jcodec.codecs.aac.AACDecoder decoder;

        @Override public synchronized void onConfigured(MediaFormat format, android.view.Surface surface,
                                                        android.media.MediaCrypto crypto, int flags) {
            try {
                decoder = new org.jcodec.codecs.aac.AACDecoder(format.getByteBuffer("csd-0").duplicate());
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override public synchronized void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            try {
                org.jcodec.common.model.AudioBuffer pcm = decoder.decodeFrame(in, java.nio.ByteBuffer.allocate(16384));
                java.nio.ByteBuffer data = pcm.getData();
                for (int i = data.position(); i + 1 < data.limit() && out.remaining() >= 2; i += 2) {
                    boolean big = pcm.getFormat().isBigEndian();
                    out.put(data.get(big ? i + 1 : i)).put(data.get(big ? i : i + 1));
                }
            } catch (IOException | RuntimeException e) {
                // A frame that does not decode gives no samples.
            }
        }
    }

    /** The system's permission dialog: the user allows what MainActivity asked for. */
    private void allowPermissions() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity.get()).getLastRequestedPermission();
        if (asked == null || asked == answered) return;
        answered = asked;
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /** The scanner that MainActivity opened for its result: shown until it finishes. */
    private void openScanner() {
        ShadowActivity main = shadowOf(activity.get());
        ShadowActivity.IntentForResult opened = main.peekNextStartedActivityForResult();
        if (scanner != null || opened == null || opened.intent.getComponent() == null
                || !opened.intent.getComponent().getClassName().equals(DesktopScanActivity.class.getName())) return;
        scanning = main.getNextStartedActivityForResult().intent;
        scanner = Robolectric.buildActivity(DesktopScanActivity.class, scanning).setup();
    }

    /** A finished scanner's result goes back to MainActivity, and its window closes. */
    private void closeScanner() {
        if (scanner == null || !scanner.get().isFinishing()) return;
        ActivityController<DesktopScanActivity> closed = scanner;
        scanner = null;
        shadowOf(activity.get()).receiveResult(scanning, shadowOf(closed.get()).getResultCode(),
                shadowOf(closed.get()).getResultIntent());
        closed.pause().stop().destroy();
    }

    /** The camera's part: the open scanner's camera sees a QR code of the text, and the scanner reads it from the frame's luma. */
    boolean scan(String code) {
        if (scanner == null) return false;
        try {
            int size = 480;
            java.lang.reflect.Method decode = ProjectionQrScanner.class.getDeclaredMethod("decode", byte[].class, int.class, int.class, int.class);
            java.lang.reflect.Method scanned = ProjectionQrScanner.class.getDeclaredMethod("scanned", String.class);
            decode.setAccessible(true);
            scanned.setAccessible(true);
            String read = (String) decode.invoke(scanner.get(), ProjectionQrScannerTest.frame(code, size), size, size, size);
            // A frame with a code hands it to the UI thread, as the scanner's camera thread does; this is that thread.
            if (read != null) scanned.invoke(scanner.get(), read);
        } catch (com.google.zxing.WriterException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return true;
    }

    /** The compositor's part: a shown TextureView gets its SurfaceTexture, as hardware drawing would give it. */
    private static void composite(View view) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) composite(((ViewGroup) view).getChildAt(i));
        if (!(view instanceof TextureView) || !view.isShown() || view.getWidth() == 0) return;
        TextureView texture = (TextureView) view;
        if (texture.isAvailable() || texture.getSurfaceTextureListener() == null) return;
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
    }

    /** Settles repeatedly for the given time, so background threads can post their results. */
    void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        settle();
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        return roots;
    }

    /** Taps the topmost shown view whose text or content description is the label. */
    boolean tap(String label) {
        View view = find(label);
        if (view == null) return false;
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            // A row of a list is clicked through its list, as a touch on it would be.
            if (target.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                settle();
                return true;
            }
            target = (View) target.getParent();
        }
        target.performClick();
        settle();
        return true;
    }

    /** A finger on the view's centre: down, then up 50 ms later. */
    boolean touch(String label) {
        View view = find(label);
        if (view == null) return false;
        stroke(view, new float[][]{{.5f, .5f}, {.5f, .5f}});
        return true;
    }

    /** A finger drawn across the middle of the view, left or right, in 250 ms. */
    boolean swipe(String label, boolean right) {
        View view = find(label);
        if (view == null) return false;
        float[][] points = new float[11][];
        for (int i = 0; i <= 10; i++) points[i] = new float[]{right ? .1f + .08f * i : .9f - .08f * i, .5f};
        stroke(view, points);
        return true;
    }

    /** Dispatches down at the first point, moves through the others and up at the last, 25 to 50 ms apart in the clock's time. */
    private void stroke(View view, float[][] points) {
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            if (i > 0) waitFor(points.length == 2 ? 50 : 25);
            view.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action,
                    view.getWidth() * points[i][0], view.getHeight() * points[i][1], 0));
        }
        settle();
    }

    boolean type(String label, String text) {
        View view = find(label);
        if (!(view instanceof EditText)) return false;
        ((EditText) view).setText(text);
        settle();
        return true;
    }

    void back() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else if (scanner != null) scanner.get().onBackPressed();
        else activity.get().onBackPressed();
        settle();
    }

    View find(String label) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), label);
            if (found != null) return found;
        }
        // A label that ends in "…" matches any text that starts with the rest, e.g. a running timer.
        if (label.endsWith("…")) {
            String start = label.substring(0, label.length() - 1);
            for (String text : texts().split("\n")) if (text.trim().startsWith(start)) return find(text.trim());
        }
        return null;
    }

    private static View find(View view, String label) {
        if (!view.isShown()) return null;
        CharSequence description = view.getContentDescription();
        if (description != null && label.contentEquals(description)) return view;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A text of several lines is also found by its first line.
            if (text != null && (label.equals(text.toString().trim()) || text.toString().trim().startsWith(label + "\n"))
                    || hint != null && label.contentEquals(hint)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Every shown text on every window, topmost window last, and the latest toast. */
    String texts() {
        StringBuilder texts = new StringBuilder();
        for (View root : roots()) collect(root, texts);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) texts.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return texts.toString();
    }

    static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        else if (view.getContentDescription() != null && !(view instanceof ViewGroup))
            texts.append('[').append(view.getContentDescription()).append("]\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    void screenshot(String path) throws IOException {
        View root = activity.get().getWindow().getDecorView();
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : roots()) window.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

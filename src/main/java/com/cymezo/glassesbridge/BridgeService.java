/*
 * The foreground service that runs one cast for an attached pair of glasses. MainActivity starts
 * it with the USB device and the mode extras, binds to it, and redraws from each State it
 * publishes. Every mode runs a WebCast over an AdbSession whose traffic feeds a NativeVideoTap,
 * so the phone preview gets the glasses' frames; web mode shows a QR of the viewer URL and keeps
 * a configured router informed, and a scanned desktop receiver is invited to play the cast and
 * take the preview's touches over a TLS back-channel.
 */
package com.cymezo.glassesbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.glassesprotocol.CastNetwork;
import com.cymezo.vision.GlassesCamera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BridgeService extends Service {
    /** What MainActivity renders; each change publishes a new instance. */
    public static final class State {
        /**
         * State fields are only set on a fresh copy inside update or on a new instance in stop,
         * never on an instance already published.
         */
        boolean running, previewOnly, webMode, receiverConnected, receiverVideoReady;
        String code, message = "等待连接眼镜", manual = "";
        Bitmap qr;
        PreviewFrames preview;

        /**
         * A shallow copy: the qr bitmap and preview frames are shared by reference, so a change
         * only has to reassign the fields it touches.
         */
        State copy() {
            State next = new State();
            next.running = running; next.previewOnly = previewOnly; next.webMode = webMode;
            next.receiverConnected = receiverConnected; next.receiverVideoReady = receiverVideoReady;
            next.code = code; next.message = message; next.manual = manual; next.qr = qr;
            next.preview = preview;
            return next;
        }
    }

    public final class BridgeBinder extends Binder {
        /**
         * A new observer gets the current state at once on the caller's thread, then later states
         * on the main looper through publish.
         */
        void observe(Consumer<State> observer) { observers.add(observer); observer.accept(state); }
        void removeObserver(Consumer<State> observer) { observers.remove(observer); }
        /**
         * Reads the current fields on each call; desktopInput is volatile because the
         * desktop-invite thread assigns it.
         */
        PreviewInput.Queue previewInput() {
            // A receiver on the touch back-channel takes the preview's input while it stays.
            PreviewInput.Queue desktop = desktopInput == null ? null : desktopInput.queue();
            return desktop != null ? desktop : cast == null ? null : cast.previewInput();
        }
        /**
         * Null before a cast starts and after stop clears it.
         */
        PhonePreviewAudio phoneAudio() { return cast == null ? null : cast.phoneAudio(); }
        GlassesCamera.Source visionSource() { return cast == null ? null : cast.visionSource(); }
        /**
         * Republishes the current State without changing any field.
         */
        void refreshPairingCode() { publish(); }
        void requestPreview(boolean shown) { }
        void stopBridge() { stop(); }
    }

    /**
     * Every change to state and every observer call goes through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Consumer<State>> observers = new CopyOnWriteArrayList<>();
    private volatile State state = new State();
    /**
     * Set by a successful begin on the main thread and cleared only by stop; onStartCommand
     * ignores new devices while it is set.
     */
    private WebCast cast;
    /**
     * Set only in web mode, when router settings and an address both exist.
     */
    private RouterPublisher router;
    private volatile DesktopPreviewInput desktopInput;

    /** The device's ADB interface: vendor class, subclass 0x42, protocol 1, with bulk in and out. */
    static UsbInterface adbInterface(UsbDevice device) {
        // The first interface whose class, subclass and protocol match wins; the endpoint count
        // only checks that there are at least two, and AdbSession later picks the bulk in and out
        // endpoints itself.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                    && candidate.getInterfaceSubclass() == 0x42
                    && candidate.getInterfaceProtocol() == 1
                    && candidate.getEndpointCount() >= 2) return candidate;
        }
        // Null when no interface matches; begin passes the result to Pairing as it is.
        return null;
    }

    /**
     * Each bind gets a new binder, but every binder reads the same fields of this service.
     */
    @Override public IBinder onBind(Intent intent) { return new BridgeBinder(); }

    /**
     * This runs on every start, before the intent is looked at, so a start that is then ignored
     * still puts the service in the foreground with its notification.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same values does nothing, so repeating
        // this on each start is harmless.
        notifications.createNotificationChannel(
                new NotificationChannel("bridge", "眼镜投屏", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "bridge")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("眼镜投屏进行中").build());
        UsbDevice device = intent == null ? null : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A start without a device, or any start while a cast is set, changes nothing; only stop
        // clears cast again.
        if (device == null || cast != null) return START_NOT_STICKY;
        boolean previewOnly = intent.getBooleanExtra("com.cymezo.glassesbridge.PREVIEW_ONLY", false);
        boolean web = intent.getBooleanExtra("com.cymezo.glassesbridge.WEB_MODE", false);
        String invite = intent.getStringExtra("com.cymezo.glassesbridge.DESKTOP_INVITE");
        begin(device, previewOnly, web, invite);
        return START_NOT_STICKY;
    }

    /**
     * Builds the frame sink, the traffic tap and the pairing, picks an address, then starts either
     * the preview alone or a full cast. All outcomes are reported through update, so the callbacks
     * may run on any thread.
     */
    private void begin(UsbDevice device, boolean previewOnly, boolean web, String invite) {
        PreviewFrames frames = new PreviewFrames();
        NativeVideoTap tap = new NativeVideoTap(frames, () -> { });
        // sent runs inside AdbSession's write lock on whichever thread sends, and received runs on
        // its reader thread, so the tap sees packets in the order they cross the link.
        AdbSession.Traffic traffic = new AdbSession.Traffic() {
            @Override public void sent(int command, int first, int second, byte[] payload) {
                // Outgoing packets carry the local stream id in first, so an outgoing OPEN that
                // may be the video service registers that id with the OPEN's payload.
                if (NativeVideoTap.possibleOpen(command, payload.length)) tap.open(first, payload);
                tap.closed(command, first);
            }

            @Override public void received(int command, int first, int second, byte[] data) {
                // Incoming packets carry the local stream id in second, so both data and closes
                // are matched on second.
                if (tap.observes(command, second)) tap.data(second, data, 0, data.length);
                tap.closed(command, second);
            }
        };
        AdbSession.Pairing pairing = new AdbSession.Pairing(device, adbInterface(device), traffic);
        DesktopInvitation desktop = DesktopInvitation.parse(invite);
        Inet4Address receiver = null;
        // A failing receiver() is swallowed and receiver stays null, so CastNetwork.choices is
        // called with null.
        try { if (desktop != null) receiver = desktop.receiver(); } catch (IOException ignored) { }
        // The network that reaches the scanned receiver comes first.
        ArrayList<CastNetwork> networks = CastNetwork.choices(this, receiver);
        // Preview-only mode and an empty network list both give a null address, and WebCast is
        // built with it.
        Inet4Address address = previewOnly || networks.isEmpty() ? null : networks.get(0).address;
        try {
            cast = new WebCast(this, address);
        } catch (IOException e) {
            // On failure cast stays null and running stays false, so a later start with a device
            // can try again.
            update(s -> s.message = "暂时无法开始。请留在此页，再试一次。");
            return;
        }
        update(s -> {
            s.running = true;
            s.previewOnly = previewOnly;
            s.webMode = web;
            s.preview = frames;
        });
        Consumer<String> status = text -> update(s -> s.message = text);
        // failed posts its message and then stop, which also runs on the main handler after it.
        Consumer<String> failed = text -> { update(s -> s.message = text); stop(); };
        if (previewOnly) {
            cast.startPreview(pairing, status, () -> update(s -> s.message = "眼镜画面已打开"),
                    failed, () -> publish());
            return;
        }
        // running pins this cast, so later callbacks and the invite thread can tell whether stop
        // or a new start has replaced it (cast != running).
        WebCast running = cast;
        // ready runs once the cast is up; the next callback marks the receiver as both connected
        // and ready for video, and those flags are reset only when stop replaces the whole State.
        cast.start(pairing, status, () -> ready(running, web, desktop, address), failed,
                () -> update(s -> { s.receiverConnected = true; s.receiverVideoReady = true; }),
                () -> publish());
    }

    /**
     * A null url means the cast has no address to serve on, so the QR, code and manual text are
     * cleared and the message waits for the network.
     */
    private void ready(WebCast running, boolean web, DesktopInvitation desktop, Inet4Address address) {
        String url = running.url();
        update(s -> {
            s.qr = url == null ? null : qr(url);
            s.code = url == null ? null : running.token();
            // The manual text gives host:port and the token for entering them by hand.
            s.manual = url == null ? "" : "地址 " + address.getHostAddress() + ":" + running.port()
                    + "\n配对码 " + running.token();
            s.message = url == null ? "等待网络" : "投屏已就绪";
        });
        RouterPublisher.Settings settings = RouterPublisher.configured(this);
        // The router is told only in web mode, only when settings exist and only when there is an
        // address to give it.
        if (web && settings != null && address != null) {
            router = new RouterPublisher(settings, address, running.port(), running.token());
            router.start(registered -> { });
        }
        // Building the TLS context and delivering the invite run on their own thread, off the main
        // looper.
        if (desktop != null) new Thread(() -> {
            // The receiver plays the cast from its secret and port, and proves itself on the touch
            // back-channel with the challenge.
            ByteBuffer token = ByteBuffer.allocate(18);
            // Each pair of the token's 32 hex digits becomes one byte, 16 in all, and the port
            // follows as a big-endian short to fill the 18 bytes; port 8080, for example, adds
            // 0x1F 0x90.
            for (int i = 0; i < 32; i += 2) token.put((byte) Integer.parseInt(running.token().substring(i, i + 2), 16));
            token.putShort((short) running.port());
            byte[] challenge = new byte[16];
            new SecureRandom().nextBytes(challenge);
            try {
                // It is built before deliver is called, so it already exists when the receiver is
                // sent the challenge; it is assigned from this thread, hence the volatile field.
                desktopInput = new DesktopPreviewInput(selfSigned(), challenge, desktop::lists, this::publish);
            } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
                // Without the back-channel the invite is still delivered, and previewInput falls
                // back to the cast's own input.
                Log.w("BridgeService", "No touch back-channel", e);
            }
            boolean delivered;
            // The supplier lets deliver give up once stop or a new cast has replaced running.
            try { delivered = desktop.deliver(this, token.array(), challenge, () -> cast != running); }
            catch (IOException e) { delivered = false; }
            // sent is an effectively final copy of delivered for the lambda below.
            boolean sent = delivered;
            update(s -> s.message = sent ? "已连接电脑" : "无法连接电脑，请确认两台设备在同一 Wi-Fi。");
        }, "desktop-invite").start();
    }

    /**
     * A fresh key and self-signed certificate for each cast. The receiver is known by the pairing
     * challenge it sends, not by certificates.
     */
    static SSLContext selfSigned() throws GeneralSecurityException, IOException, OperatorCreationException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key, signed below with SHA256withECDSA.
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=glassesbridge");
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds, and validity runs from one minute before
        // now to 86,400,000 ms (24 hours) after.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000),
                        new Date(now + 86_400_000L), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        // The same password protects the key entry and unlocks it in KeyManagerFactory.init; if
        // the two differ, the key can't be recovered.
        char[] password = "glassesbridge".toCharArray();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty in-memory store, and a KeyStore must be loaded
        // before setKeyEntry.
        store.load(null, null);
        store.setKeyEntry("receiver", pair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only a key manager is given; the null trust managers and random source make JSSE use its
        // defaults.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static Bitmap qr(String text) {
        try {
            // The matrix is requested at 360 by 360 and copied pixel by pixel into an ARGB bitmap,
            // black for set modules.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            return bitmap;
        } catch (WriterException e) {
            // An encoding failure leaves State.qr null, so no QR is shown for that url.
            return null;
        }
    }

    private void stop() {
        // This is posted, so it runs on the main looper after any update already queued, and
        // repeated calls find null fields and only reset and publish again.
        main.post(() -> {
            if (cast != null) cast.close();
            if (router != null) router.close();
            if (desktopInput != null) desktopInput.close();
            cast = null;
            router = null;
            desktopInput = null;
            // A fresh State has running false and the default message, and it drops the preview
            // frames and QR.
            state = new State();
            publish();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    private void update(Consumer<State> change) {
        // Copy-on-write: the change is applied to a copy inside a main-looper runnable, so changes
        // from any thread apply one at a time in post order, and an instance already handed to
        // observers is not modified.
        main.post(() -> {
            State next = state.copy();
            change.accept(next);
            state = next;
            publish();
        });
    }

    private void publish() {
        // Observers run on the main looper and get whatever state is current when this runnable
        // runs, not when publish was called; CopyOnWriteArrayList lets observers be added or
        // removed while this loop runs.
        main.post(() -> { for (Consumer<State> observer : observers) observer.accept(state); });
    }

    @Override public void onDestroy() {
        // This covers destruction without stop; after stop has run these fields are null and
        // nothing is closed twice.
        if (cast != null) cast.close();
        if (router != null) router.close();
        if (desktopInput != null) desktopInput.close();
        super.onDestroy();
    }
}

/*
 * Streams the glasses' screen to a browser by pushing a scrcpy server to the glasses over ADB,
 * reading its H.264 output and serving it over a small HTTP server. A capture thread runs play,
 * which feeds frames into HlsVideo and FragmentedVideo, and the HTTP worker threads read those two
 * objects to build playlists, segments, init data and frame batches. Every served path must start
 * with a random 32-hex-digit prefix. The volatile fields glasses, previewInput, phoneAudio and
 * closed publish the live session to other threads. close sets closed first, so loops and failure
 * callbacks stop quietly, then tears everything down.
 */
package com.cymezo.glassesbridge;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.ui.LauncherNavigation;
import com.cymezo.ui.ProjectionUpdates;
import com.cymezo.vision.GlassesCamera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class WebCast implements Closeable {
    /**
     * Caps how many requests one connection may carry; the last allowed request is answered with
     * Connection: close.
     */
    private static final int STREAM_REQUEST_LIMIT = 512;

    private final Context context;
    private final InetAddress address;
    /**
     * nextInt(MAX_VALUE) gives 0..MAX_VALUE-1, so adding 1 yields a nonzero value that cannot
     * overflow, e.g. 255 becomes "000000ff". The id names both the abstract socket and the pushed
     * jar, so separate sessions do not collide.
     */
    private final String scid = String.format(Locale.ROOT, "%08x",
            new SecureRandom().nextInt(Integer.MAX_VALUE) + 1);
    private final String remote = "/data/local/tmp/leqi-phone-" + scid + ".jar";
    private final ServerSocket server;
    /**
     * "/" plus 32 hex digits plus "/"; a request whose path lacks this prefix gets a 404.
     */
    private final String basePath;
    private final byte[] viewerPage;
    private final String navigationScript;
    private final HlsVideo video = new HlsVideo();
    private final FragmentedVideo fragments = new FragmentedVideo();
    /**
     * Ten fixed workers and room for 12 queued connections; past that, execute throws
     * RejectedExecutionException and listen drops the socket.
     */
    private final ThreadPoolExecutor requests = new ThreadPoolExecutor(10, 10, 0,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(12));
    /**
     * One daemon thread with a queue of two and DiscardPolicy, so menu-state and wake probes that
     * arrive while it is busy are silently dropped instead of piling up.
     */
    private final ThreadPoolExecutor inputProbes = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), runnable -> {
                Thread thread = new Thread(runnable, "glasses-input-probe");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Up to four connections at once may stay open for more requests; the rest are served once and
     * closed.
     */
    private final Semaphore persistentStreams = new Semaphore(4);
    /**
     * Accepted sockets are tracked so close can force them shut and unblock workers stuck in
     * reads.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * Set by start before the listener thread is started, so the HTTP threads see it; startPreview
     * never starts the listener.
     */
    private Runnable viewerPlaying;
    private volatile boolean closed;
    private volatile AdbSession glasses;
    private volatile PreviewInput.Queue previewInput;
    private volatile PhonePreviewAudio phoneAudio;
    /**
     * Guarded by the monitor of the synchronized updateStatus, the only method that touches these
     * two fields.
     */
    private byte[] updateStatusCache;
    private long updateStatusAt;
    private static final long UPDATE_CACHE_NANOS = TimeUnit.SECONDS.toNanos(30);
    private static final int MAX_HEADER_LINE = 4096;
    private static final int STREAM_IDLE_TIMEOUT_MS = 1200;
    /**
     * Bits 62 and 61 of a frame header's pts are flags (config packet, key frame); this mask keeps
     * the low 61 bits as the timestamp.
     */
    private static final long PTS_MASK = (1L << 61) - 1;
    /**
     * Starts at -10000 so the first LAN segment download logs at once, since elapsedRealtime is
     * never negative.
     */
    private volatile long lastRemoteSegment = -10_000;

    WebCast(Context context, InetAddress address) throws IOException {
        this.context = context;
        this.address = address;
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        StringBuilder path = new StringBuilder("/");
        for (byte value : secret) {
            path.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        basePath = path.append('/').toString();
        viewerPage = readAsset("safari-receiver.html");
        navigationScript = new String(readAsset("launcher-menu.sh"), StandardCharsets.UTF_8);
        server = new ServerSocket();
        try {
            // With no address the server binds to loopback only; otherwise it binds every
            // interface, and listen filters by local address. Port 0 picks a free port and the
            // backlog is 16.
            server.bind(address == null
                    ? new InetSocketAddress("127.0.0.1", 0) : new InetSocketAddress(0), 16);
        } catch (IOException failure) {
            // Closes the unbound socket so it does not leak before the failure is rethrown.
            server.close();
            throw failure;
        }
    }

    /**
     * Loads the whole asset into memory; requests for fonts, images and strings call this each
     * time, with no caching.
     */
    private byte[] readAsset(String name) throws IOException {
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) >= 0; ) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    String url() {
        // Null when loopback-only, because there is no LAN address to hand to another device.
        return address == null ? null
                : "http://" + address.getHostAddress() + ":" + server.getLocalPort() + basePath;
    }

    int port() {
        return server.getLocalPort();
    }

    String token() {
        // The 32 hex digits of the secret, with both surrounding slashes stripped.
        return basePath.substring(1, basePath.length() - 1);
    }

    void start(AdbSession.Pairing pairing, Consumer<String> status, Runnable ready,
            Consumer<String> failed, Runnable playing, Runnable inputChanged) {
        // playing runs when a non-loopback viewer reports that video is showing.
        viewerPlaying = playing;
        new Thread(this::listen, "safari-http").start();
        startCapture(pairing, status, ready, failed, true, inputChanged);
    }

    void startPreview(AdbSession.Pairing pairing, Consumer<String> status, Runnable ready,
            Consumer<String> failed, Runnable inputChanged) {
        // Starts no HTTP listener and passes buffered=false, so video is drained rather than
        // parsed.
        startCapture(pairing, status, ready, failed, false, inputChanged);
    }

    private void startCapture(AdbSession.Pairing pairing, Consumer<String> status, Runnable ready,
            Consumer<String> failed, boolean buffered, Runnable inputChanged) {
        // play returns normally when the video stream ends, which is reported as a disconnect
        // unless close caused it.
        new Thread(() -> {
            try {
                play(pairing, status, ready, buffered, inputChanged);
                if (!closed) {
                    failed.accept("眼镜画面已断开。请检查数据线，再重新开始。");
                }
            } catch (Exception failure) {
                if (!closed) {
                    Log.w("LeqiSafari", "Glasses stream failed", failure);
                    String message = failure.getMessage();
                    // Keeps the exception's own message only when it carries the
                    // authorization-timeout text checked here; any other failure gets the generic
                    // cable and ADB hint.
                    failed.accept(message != null && message.contains("授权超时")
                            ? message : "暂时收不到眼镜画面。请检查数据线，并在 Rokid AI App 中确认 ADB 已打开。");
                }
            }
        }, "safari-glasses").start();
    }

    private void play(AdbSession.Pairing pairing, Consumer<String> status, Runnable ready,
            boolean buffered, Runnable inputChanged) throws Exception {
        status.accept("正在连接眼镜…");
        try (AdbSession session = AdbSession.connect(context, pairing, text -> {
            // Only connection messages about authorization or permission reach the status
            // callback.
            if (text.contains("授权") || text.contains("允许")) {
                status.accept(text);
            }
        }, () -> closed)) {
            // Published before the closed check: if close ran first it saw null, and returning
            // here lets try-with-resources close the session instead.
            glasses = session;
            if (closed) {
                return;
            }
            status.accept("正在打开眼镜画面…");
            try {
                try (InputStream server = context.getAssets().open("scrcpy-safari-server")) {
                    // Copies the bundled server jar to the per-session path on the glasses.
                    session.push(server, remote);
                }
                phoneAudio = new PhonePreviewAudio(context, session, remote);
                // tunnel_forward=true makes the glasses' server listen on an abstract socket the
                // phone connects to; cleanup=false leaves jar removal to the finally block below.
                // The log channel is drained on a daemon thread so its output does not stall the
                // server.
                try (AdbSession.Channel log = session.open("shell:CLASSPATH=" + remote
                        + " app_process / com.genymobile.scrcpy.Server 5.0.1 scid=" + scid
                        + " log_level=warn audio=false control=true tunnel_forward=true clipboard_autosync=false cleanup=false"
                        + " video_codec=h264 video_bit_rate=12000000 max_fps=30"
                        + " video_keep_alive=true keep_active=true max_size=0 downsize_on_error=false video_codec_options=i-frame-interval:int=1")) {
                    Thread drainLog = new Thread(() -> drain(log.input()), "safari-scrcpy-log");
                    drainLog.setDaemon(true);
                    drainLog.start();
                    try {
                        // The first connection to the socket becomes video and the second control,
                        // so the order of these two openServerChannel calls matters.
                        try (AdbSession.Channel video = openServerChannel(session, scid);
                             AdbSession.Channel control = openServerChannel(session, scid);
                             PreviewInput.Queue input = new PreviewInput.Queue(outgoing ->
                                     writePreviewInput(session, control, outgoing), inputChanged)) {
                            // Control replies are discarded so they do not back up the channel.
                            Thread drainControl = new Thread(() -> drain(control.input()), "phone-scrcpy-control");
                            drainControl.setDaemon(true);
                            drainControl.start();
                            // Published before inputChanged runs, so listeners reading
                            // previewInput see the new queue.
                            previewInput = input;
                            inputChanged.run();
                            DataInputStream stream = new DataInputStream(new BufferedInputStream(video.input()));
                            // Handshake: one dummy byte that must be zero, a 64-byte name that is
                            // skipped, then a four-byte codec id; any other id is rejected.
                            if (stream.readUnsignedByte() != 0) {
                                throw new IOException("眼镜投屏握手无效");
                            }
                            stream.readFully(new byte[64]);
                            if (stream.readInt() != 0x68323634) {
                                throw new IOException("眼镜没有提供 H.264 视频");
                            }
                            // Buffered mode parses frames for the HTTP viewer; preview mode
                            // signals ready at once and discards the stream until it ends.
                            if (buffered) {
                                readVideo(stream, ready);
                            } else {
                                ready.run();
                                drain(stream);
                            }
                        }
                    } finally {
                        // Runs even on failure, so no caller keeps a queue tied to a dead control
                        // channel.
                        previewInput = null;
                        inputChanged.run();
                    }
                }
            } finally {
                // The field is cleared before close so phoneAudio() stops handing out an audio
                // object that is shutting down.
                PhonePreviewAudio audio = phoneAudio;
                phoneAudio = null;
                if (audio != null) {
                    audio.close();
                }
                // Removes the pushed jar with a one-second deadline; a failure here is ignored so
                // it cannot hide the original error.
                if (!session.isClosed()) {
                    try (AdbSession.Channel cleanup = session.open(
                            "shell:rm -f " + remote, System.nanoTime() + TimeUnit.SECONDS.toNanos(1))) {
                        drain(cleanup.input());
                    } catch (IOException ignored) {
                    }
                }
            }
        } finally {
            glasses = null;
        }
    }

    GlassesCamera.Source visionSource() {
        AdbSession session = glasses;
        // Non-null only while the session is open and the preview input queue is live.
        return closed || session == null || session.isClosed() || previewInput == null
                ? null : new GlassesCamera.Source(session, remote);
    }

    PreviewInput.Queue previewInput() {
        return previewInput;
    }

    PhonePreviewAudio phoneAudio() {
        PhonePreviewAudio audio = phoneAudio;
        return closed || audio == null || !audio.isAvailable() ? null : audio;
    }

    private void writePreviewInput(AdbSession session, AdbSession.Channel control,
            PreviewInput outgoing) throws IOException {
        // Menu-state and wake requests go to the probe thread so the queue's writer is not blocked
        // by a shell round trip.
        if (outgoing.isMenuStateRequest()) {
            inputProbes.execute(() -> updateMenuContext(session));
            return;
        }
        if (outgoing.isWake()) {
            inputProbes.execute(() -> wakeScreen(session));
            return;
        }
        // Left and swipe inputs need the current menu context first: a swipe is resolved into a
        // key by that context, and a key that would leave the menu at its edge is dropped without
        // being sent.
        if (outgoing.isLeft() || outgoing.isSwipe()) {
            int context = updateMenuContext(session);
            if (outgoing.isSwipe()) {
                outgoing = outgoing.resolveSwipe(context);
            }
            if (LauncherNavigation.leavesMenuAtEdge(outgoing.key, context)) {
                return;
            }
        }
        control.write(outgoing.scrcpyMessage());
    }

    private int updateMenuContext(AdbSession session) {
        // The queue is read before the query and compared after it, so a result that arrives after
        // the preview restarted is not applied to the new queue; a negative context leaves the
        // flag untouched.
        PreviewInput.Queue input = previewInput;
        int context = LauncherNavigation.query(session, navigationScript);
        if (input != null && input == previewInput && context >= 0) {
            input.setTempleContext(context != 0);
        }
        return context;
    }

    private void wakeScreen(AdbSession session) {
        // Shell channel with a one-second deadline; its output is drained until the command
        // finishes.
        try (AdbSession.Channel wake = session.open("shell:input keyevent KEYCODE_WAKEUP",
                System.nanoTime() + TimeUnit.SECONDS.toNanos(1))) {
            drain(wake.input());
        } catch (IOException failed) {
            if (!closed) {
                Log.d("LeqiPhonePreview", "Wake request ended", failed);
            }
        }
    }

    /**
     * Retries every 120 ms for up to six seconds while the server starts listening; it gives up
     * early once closed or the session ends.
     */
    private AdbSession.Channel openServerChannel(AdbSession session, String scid) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(6);
        while (!closed && !session.isClosed() && System.nanoTime() < deadline) {
            try {
                return session.open("localabstract:scrcpy_" + scid);
            } catch (IOException waiting) {
                Thread.sleep(120);
            }
        }
        throw new IOException("眼镜视频通道未打开");
    }

    private void readVideo(DataInputStream stream, Runnable ready) throws IOException {
        boolean configured = false;
        boolean notified = false;
        while (!closed) {
            // Each packet starts with an eight-byte pts and a four-byte size.
            long pts = stream.readLong();
            int size = stream.readInt();
            // A negative pts marks a dimensions packet: the low 32 bits hold the width and size
            // holds the height, e.g. 1920 by 1080; both must lie in 1..4096.
            if (pts < 0) {
                int width = (int) pts;
                if (width < 1 || width > 4096 || size < 1 || size > 4096) {
                    throw new IOException("眼镜视频尺寸无效");
                }
                video.formatChanged();
                fragments.dimensions(width, size);
                configured = true;
                continue;
            }
            // Frame data is only accepted after dimensions arrive and must be 1 byte to 4 MiB.
            if (!configured || size < 1 || size > 4 * 1024 * 1024) {
                throw new IOException("眼镜视频帧无效");
            }
            byte[] frame = new byte[size];
            stream.readFully(frame);
            // Bit 62 marks codec config data for both outputs; otherwise bit 61 flags a key frame,
            // e.g. pts (1L << 61) | 33333 gives key=true and pts 33333.
            if ((pts & (1L << 62)) != 0) {
                video.configure(frame);
                fragments.configure(frame);
            } else {
                boolean key = (pts & (1L << 61)) != 0;
                pts &= PTS_MASK;
                video.add(frame, pts, key);
                fragments.add(frame, pts, key);
            }
            // ready fires once, as soon as either output can serve video.
            if (!notified && (fragments.currentFormat() != null || video.ready())) {
                Log.i("LeqiSafari", "Glasses video ready");
                ready.run();
                notified = true;
            }
        }
    }

    private static void drain(InputStream input) {
        try {
            byte[] buffer = new byte[4096];
            while (input.read(buffer) >= 0) {
                // Discard everything until the stream ends.
            }
        } catch (IOException ignored) {
            // Either side may close during shutdown.
        }
    }

    /**
     * Accepted sockets whose local address is neither loopback nor the chosen address are closed,
     * since the server may be bound to every interface. Any accept failure ends the loop,
     * including the one close causes.
     */
    private void listen() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                if (closed || (!socket.getLocalAddress().isLoopbackAddress()
                        && !socket.getLocalAddress().equals(address))) {
                    socket.close();
                    continue;
                }
                clients.add(socket);
                try {
                    requests.execute(() -> serve(socket));
                } catch (RejectedExecutionException busy) {
                    clients.remove(socket);
                    socket.close();
                }
            } catch (IOException failure) {
                if (!closed) {
                    Log.w("LeqiSafari", "HTTP listener stopped", failure);
                }
                return;
            }
        }
    }

    private void serve(Socket socket) {
        // Taken without waiting; with no permit left, the connection is limited to a single
        // request.
        boolean persistent = persistentStreams.tryAcquire();
        try (socket) {
            socket.setTcpNoDelay(true);
            // Four seconds for the first request; later requests on the same connection get the
            // shorter idle timeout.
            socket.setSoTimeout(4000);
            InputStream input = new BufferedInputStream(socket.getInputStream());
            for (int served = 1; served <= STREAM_REQUEST_LIMIT && !closed; served++) {
                // The last allowed request is sent as non-persistent so the client is told the
                // connection will close.
                if (!serveRequest(socket, input, persistent && served < STREAM_REQUEST_LIMIT)) {
                    return;
                }
                socket.setSoTimeout(STREAM_IDLE_TIMEOUT_MS);
            }
        } catch (IOException ignored) {
            // The socket timeout bounds abandoned browser connections.
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, which shutdownNow sets, before the socket closes.
            Thread.currentThread().interrupt();
        } finally {
            if (persistent) {
                persistentStreams.release();
            }
            clients.remove(socket);
        }
    }

    /**
     * Results are cached for 30 seconds; failures are not cached, so the next request retries. A
     * missing newer version is written as JSON null.
     */
    private synchronized byte[] updateStatus() throws IOException {
        long now = System.nanoTime();
        if (updateStatusCache != null && now - updateStatusAt < UPDATE_CACHE_NANOS) {
            return updateStatusCache;
        }
        try {
            String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String latest = ProjectionUpdates.newerVersion("phone", current);
            byte[] body = new JSONObject().put("current", current)
                    .put("latest", latest == null ? JSONObject.NULL : latest)
                    .toString().getBytes(StandardCharsets.UTF_8);
            updateStatusAt = System.nanoTime();
            updateStatusCache = body;
            return body;
        } catch (Exception failed) {
            throw new IOException("Update manifest unavailable", failed);
        }
    }
    /**
     * Returns true only when the connection should read another request, which only the frames
     * path allows.
     */
    private boolean serveRequest(Socket socket, InputStream input, boolean persistent)
            throws IOException, InterruptedException {
        // Split with limit -1 keeps empty parts, so "GET / HTTP/1.1" gives three parts, while a
        // doubled space gives four and ends the connection.
        String[] requestLine = line(input).split(" ", -1);
        if (requestLine.length != 3) {
            return false;
        }
        boolean head = requestLine[0].equals("HEAD");
        boolean get = requestLine[0].equals("GET");
        if (!head && !get) {
            reply(socket, head, "405 Method Not Allowed", "text/plain", new byte[0], null);
            return false;
        }
        // Keep-alive is only offered for GET over HTTP/1.1.
        persistent &= get && requestLine[2].equals("HTTP/1.1");
        boolean unsupported = false;
        boolean iphone = false;
        String range = null;
        // Total header bytes allowed, counting two bytes per line for CRLF.
        int budget = 16384;
        for (String header; !(header = line(input)).isEmpty(); ) {
            budget -= header.length() + 2;
            int colon = header.indexOf(':');
            // Lines with no name, whitespace before the colon or leading whitespace end the
            // connection without a reply.
            if (budget < 0 || colon <= 0 || Character.isWhitespace(header.charAt(colon - 1))
                    || Character.isWhitespace(header.charAt(0))) {
                return false;
            }
            String name = header.substring(0, colon);
            String value = header.substring(colon + 1).trim();
            // A request carrying a body is dropped, because the body is never read and would be
            // parsed as the next request.
            unsupported |= name.equalsIgnoreCase("Transfer-Encoding")
                    || name.equalsIgnoreCase("Content-Length") && !value.equals("0");
            if (name.equalsIgnoreCase("Connection")) {
                for (String token : value.split(",")) {
                    if (token.trim().equalsIgnoreCase("close")) {
                        persistent = false;
                    }
                }
            }
            // If several Range or User-Agent headers appear, the last one wins.
            if (header.regionMatches(true, 0, "Range:", 0, 6)) {
                range = header.substring(6).trim();
            }
            if (header.regionMatches(true, 0, "User-Agent:", 0, 11)) {
                iphone = header.contains("iPhone");
            }
        }
        if (unsupported) {
            return false;
        }
        // The query string is split off and only the frames-timing path reads it.
        String[] path = requestLine[1].split("\\?", 2);
        String target = path[0];
        if (!target.startsWith(basePath)) {
            reply(socket, head, "404 Not Found", "text/plain", new byte[0], null);
            return false;
        }
        // The rest of the path must match one of the exact names below; anything else gets a 404.
        String asset = target.substring(basePath.length());
        byte[] body;
        String contentType;
        if (asset.isEmpty()) {
            body = viewerPage;
            contentType = "text/html; charset=utf-8";
        } else if (asset.equals("strings-en.json")) {
            body = readAsset(asset);
            contentType = "application/json; charset=utf-8";
        } else if (asset.equals("creator-wechat.jpg") || asset.equals("creator-channel.jpg")
                || asset.equals("glasses-scene-web.jpg") || asset.equals("glasses-scene-ipad.jpg")) {
            body = readAsset("onboarding/" + asset);
            contentType = "image/jpeg";
        } else if (asset.equals("rokid-dark.png") || asset.equals("rokid-light.png")) {
            body = readAsset("onboarding/" + asset);
            contentType = "image/png";
        } else if (asset.equals("viewer-regular.woff2") || asset.equals("viewer-bold.woff2")) {
            body = readAsset(asset);
            contentType = "font/woff2";
        } else if (asset.equals("live.m3u8")) {
            body = video.playlist();
            contentType = "application/vnd.apple.mpegurl";
            // No playlist yet means 503, so the player can retry.
            if (body == null) {
                reply(socket, head, "503 Service Unavailable", "text/plain", new byte[0], null);
                return false;
            }
        } else if (asset.equals("updates")) {
            try {
                body = updateStatus();
                contentType = "application/json";
            } catch (IOException failed) {
                reply(socket, head, "503 Service Unavailable", "text/plain", new byte[0], null);
                return false;
            }
        } else if (asset.equals("status")) {
            FragmentedVideo.Format format = fragments.currentFormat();
            // Built by hand; the format's generation and codec string are inserted as they are.
            String mse = format == null
                    ? "null" : "{\"generation\":" + format.generation
                    + ",\"codec\":\"" + format.codec + "\"}";
            body = ("{\"ready\":" + video.ready() + ",\"mse\":" + mse + "}")
                    .getBytes(StandardCharsets.US_ASCII);
            contentType = "application/json";
        } else if (asset.equals("playing") || asset.equals("playing-low-latency")) {
            boolean lowLatency = asset.equals("playing-low-latency");
            String transport = lowLatency ? " (low latency)" : " (HLS)";
            // At most 12 digits, so the value always fits in a long.
            if (lowLatency && path.length == 2 && path[1].matches("time=[0-9]{1,12}")) {
                long time = Long.parseLong(path[1].substring(5));
                transport += ", stream lag " + fragments.playbackLagMillis(time) + "ms";
            }
            Log.i("LeqiSafari", (iphone ? "iPhone Safari" : "Browser") + " displayed video" + transport);
            // Only LAN viewers count as playing; loopback requests just log.
            if (!socket.getLocalAddress().isLoopbackAddress()) {
                viewerPlaying.run();
            }
            body = new byte[0];
            contentType = "text/plain";
        } else if (asset.matches("init/[0-9]{1,8}")) {
            FragmentedVideo.Format format = fragments.currentFormat();
            int generation = Integer.parseInt(asset.substring(5));
            // A generation that no longer matches the current format gets a 404, so the client
            // must fetch the current one from status.
            body = format != null && format.generation == generation ? format.init : null;
            contentType = "video/mp4";
        } else if (asset.matches("frames/[0-9]{1,8}/[0-9]{1,15}")) {
            String[] frameRequest = asset.split("/");
            FragmentedVideo.Batch batch = fragments.read(Integer.parseInt(frameRequest[1]),
                    Long.parseLong(frameRequest[2]));
            // A null batch is answered with 410 Gone, telling the client its position is no longer
            // available.
            if (batch == null) {
                reply(socket, head, "410 Gone", "text/plain", new byte[0], null);
                return false;
            }
            // The only reply that may keep the connection open; X-Next-Frame gives the index to
            // request next, and Range is ignored here.
            reply(socket, head, "200 OK", "video/mp4", batch.data, null,
                    "X-Next-Frame: " + batch.next + "\r\n", persistent);
            return persistent;
        } else if (asset.matches("[0-9]{1,15}\\.ts")) {
            body = video.segment(Long.parseLong(asset.substring(0, asset.length() - 3)));
            if (body != null && !socket.getLocalAddress().isLoopbackAddress()) {
                long now = SystemClock.elapsedRealtime();
                // Logs a LAN segment download at most once every ten seconds.
                if (now - lastRemoteSegment >= 10_000) {
                    lastRemoteSegment = now;
                    Log.i("LeqiSafari", "LAN viewer downloaded video");
                }
            }
            contentType = "video/mp2t";
        } else {
            body = null;
            contentType = "text/plain";
        }
        if (body == null) {
            reply(socket, head, "404 Not Found", "text/plain", new byte[0], null);
        } else {
            reply(socket, head, "200 OK", contentType, body, range);
        }
        // Every other path closes the connection after its reply.
        return false;
    }

    /**
     * Reading byte by byte is cheap because serve wraps the socket in a BufferedInputStream.
     * Carriage returns are dropped wherever they appear, a line may hold at most 4096 bytes, and
     * end of stream throws.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int index = 0; index < MAX_HEADER_LINE; index++) {
            int value = input.read();
            if (value < 0) {
                throw new EOFException();
            }
            if (value == '\n') {
                return output.toString("US-ASCII");
            }
            if (value != '\r') {
                output.write(value);
            }
        }
        throw new IOException("请求过长");
    }

    private static void reply(Socket socket, boolean head, String status, String type,
            byte[] data, String range) throws IOException {
        reply(socket, head, status, type, data, range, "", false);
    }

    private static void reply(Socket socket, boolean head, String status, String type,
            byte[] data, String range, String extra, boolean persistent) throws IOException {
        int start = 0;
        int end = data.length;
        // Only a single range of the form bytes=first- or bytes=first-last on a 200 reply is
        // honoured; any other Range value sends the full body.
        if (range != null && data.length > 0 && status.equals("200 OK")
                && range.matches("bytes=\\d{1,10}-\\d{0,10}")) {
            String[] span = range.substring(6).split("-", -1);
            long first = Long.parseLong(span[0]);
            long last = span[1].isEmpty() ? data.length - 1 : Long.parseLong(span[1]);
            // With 1000 bytes, "bytes=100-" gives 100-999/1000 and "bytes=100-5000" is clipped to
            // the same span; "bytes=2000-" gives 416 with an empty body.
            if (first < data.length && last >= first) {
                start = (int) first;
                end = (int) Math.min(data.length, last + 1);
                // The range header replaces any extra headers passed in.
                extra = "Content-Range: bytes " + start + "-" + (end - 1)
                        + "/" + data.length + "\r\n";
                status = "206 Partial Content";
            } else {
                extra = "Content-Range: bytes */" + data.length + "\r\n";
                status = "416 Range Not Satisfiable";
                start = 0;
                end = 0;
            }
        }
        // Only flushed, not closed, because closing the stream would close the socket and end
        // keep-alive.
        OutputStream output = new BufferedOutputStream(socket.getOutputStream());
        output.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + (end - start) + "\r\n" + extra
                + "Connection: " + (persistent ? "keep-alive" : "close")
                + "\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer"
                + "\r\nX-Content-Type-Options: nosniff"
                + "\r\nContent-Security-Policy: default-src 'self'; media-src 'self' blob:; style-src 'unsafe-inline'; script-src 'unsafe-inline'; frame-ancestors 'none'"
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        // HEAD replies send the same Content-Length but no body.
        if (!head) {
            output.write(data, start, end - start);
        }
        output.flush();
    }

    @Override
    public void close() {
        // Set first so the capture thread, listener and probes treat the failures below as
        // shutdown and do not report them.
        closed = true;
        PhonePreviewAudio audio = phoneAudio;
        if (audio != null) {
            audio.close();
        }
        PreviewInput.Queue input = previewInput;
        if (input != null) {
            input.close();
        }
        // Called before the sockets close, for viewers that may be waiting on frames.
        fragments.close();
        try {
            server.close();
        } catch (IOException ignored) {
            // Shutdown continues if the listener is already closed.
        }
        AdbSession session = glasses;
        if (session != null) {
            session.close();
        }
        // shutdownNow interrupts the workers; closing each tracked socket then unblocks any still
        // in a read.
        inputProbes.shutdownNow();
        requests.shutdownNow();
        for (Socket socket : clients) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }
}

/*
 * Shares one glasses audio capture between at most one phone recording and one phone-speaker
 * preview. The capture starts when the first of them appears and closes when neither remains.
 * Every owner change runs reconcile under this object's lock. The capture runs on a daemon worker
 * that forwards each packet to the recording input and to the speaker's queue. A speaker has its
 * own worker that plays queued samples on the phone's built-in speaker. If the capture ends
 * without being asked to stop, an active speaker is stopped with a failure message.
 */
package com.cymezo.glassesbridge;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.ui.GlassesAudioPlayback;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.Consumer;

/** Keeps one glasses audio stream alive while phone recording or preview playback needs it. */
final class PhonePreviewAudio implements Closeable {
    private final Context context;
    private final AdbSession session;
    private final String serverPath;
    /**
     * Null while no capture runs; a capture marked stopping stays here until its read worker
     * finishes, so a second one is never started alongside it.
     */
    private Capture capture;
    private Recording recording;
    private Speaker speaker;
    private boolean closed;

    PhonePreviewAudio(Context context, AdbSession session, String serverPath) {
        this.context = context;
        this.session = session;
        this.serverPath = serverPath;
    }

    synchronized boolean isAvailable() {
        return !closed && !session.isClosed();
    }

    synchronized Recording record(PreviewFrames.RecordingInput input) {
        // Only one recording at a time; a second call returns null instead of replacing the first.
        if (!isAvailable() || recording != null) return null;
        recording = new Recording(input);
        reconcile();
        return recording;
    }

    /** Returns null when phone playback is busy or this ADB generation is gone. */
    synchronized Speaker play(Runnable ready, Consumer<String> failed) {
        if (!isAvailable() || speaker != null) return null;
        speaker = new Speaker(ready, failed);
        // The playback worker starts before the capture exists and blocks in take until the first
        // sample is offered.
        startWorker(speaker::play, "glasses-phone-speaker");
        reconcile();
        return speaker;
    }

    /** Starts/stops the one underlying glasses-audio capture from owner presence. */
    private void reconcile() {
        // If an owner returns while the old capture is still stopping, nothing starts here; read
        // calls reconcile again once that capture has fully ended, and that call starts a fresh
        // one.
        boolean required = isAvailable() && (recording != null || speaker != null);
        if (capture != null) {
            // Stop the shared capture once no owner needs it any more.
            if (!capture.stopping && !required) {
                // The flag blocks a second close and also makes the packet callback ignore late
                // packets.
                capture.stopping = true;
                startWorker(capture.stream::close, "glasses-phone-audio-close");
            }
        } else if (required) {
            Capture next = new Capture();
            capture = next;
            startWorker(() -> read(next), "glasses-phone-audio");
        }
    }

    private void read(Capture current) {
        try {
            current.stream.capture((config, data, timestamp, arrivedUs) -> {
                synchronized (PhonePreviewAudio.this) {
                    // Packets from a replaced or stopping capture are dropped, so a new owner
                    // never receives stale audio.
                    if (capture != current || current.stopping) return;
                    if (recording != null) recording.input.offerAudio(config, data, timestamp, arrivedUs);
                    if (speaker != null) speaker.offer(new Sample(config, data, timestamp));
                }
            });
        } catch (Throwable stopped) {
            synchronized (this) {
                if (capture == current) {
                    capture = null;
                    // An end nobody requested fails an active speaker; a requested end re-runs
                    // reconcile so an owner that arrived during stopping gets a new capture.
                    if (!current.stopping) {
                        if (speaker != null) {
                            stopSpeaker(speaker, "暂时收不到眼镜声音，请再试一次。");
                        }
                    } else {
                        reconcile();
                    }
                }
            }
            // The throwable is rethrown after the bookkeeping, so the worker thread still ends
            // with it.
            throw stopped;
        }
        // A normal return follows the same rules as a thrown end: the capture slot is released,
        // then the capture either restarts or the speaker is failed.
        synchronized (this) {
            if (capture == current) {
                capture = null;
                if (current.stopping) reconcile();
                else if (speaker != null) stopSpeaker(speaker, "暂时收不到眼镜声音，请再试一次。");
            }
        }
    }

    private synchronized void stopSpeaker(Speaker expected, String message) {
        if (speaker != expected) return;
        speaker = null;
        expected.stop();
        // A null message is an ordinary close, and reconcile then lets the capture stop; with a
        // failure message reconcile runs only while a capture still exists, so a capture that has
        // just ended is not restarted from here.
        if (message == null || capture != null) reconcile();
        // Any non-null message goes to the failure callback, and that callback runs while this
        // object's lock is held.
        if (message != null) expected.failed.accept(message);
    }

    @Override
    public synchronized void close() {
        // Setting closed makes isAvailable false, so reconcile stops any running capture and later
        // record or play calls return null.
        closed = true;
        recording = null;
        if (speaker != null) stopSpeaker(speaker, "");
        reconcile();
    }

    private static void startWorker(Runnable work, String name) {
        // Daemon threads keep a blocked capture or playback worker from holding the process open.
        Thread thread = new Thread(work, name); thread.setDaemon(true); thread.start();
    }

    /**
     * Picks the first built-in speaker among the output devices; returns null when there is none
     * or no AudioManager, and play turns that into a failure.
     */
    private AudioDeviceInfo phoneSpeaker() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return null;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return device;
        }
        return null;
    }

    final class Recording implements Closeable {
        private final PreviewFrames.RecordingInput input;
        private Recording(PreviewFrames.RecordingInput input) { this.input = input; }

        @Override public void close() {
            synchronized (PhonePreviewAudio.this) {
                // Closing a recording that was already replaced or closed does nothing.
                if (recording != this) return;
                recording = null;
                reconcile();
            }
        }
    }

    final class Speaker implements Closeable {
        private final ArrayDeque<Sample> queue = new ArrayDeque<>();
        private final Runnable ready;
        private final Consumer<String> failed;
        private volatile boolean stopped;

        private Speaker(Runnable ready, Consumer<String> failed) {
            this.ready = ready;
            this.failed = failed;
        }

        private synchronized void offer(Sample sample) {
            if (stopped) return;
            // At most eight samples are buffered; a ninth arrival drops the oldest, so playback
            // stays near live instead of falling behind.
            if (queue.size() >= 8) queue.removeFirst();
            queue.addLast(sample);
            notifyAll();
        }

        private synchronized Sample take() throws InterruptedException {
            while (!stopped && queue.isEmpty()) wait();
            // Returns null only after stop, because stop clears the queue and offer refuses new
            // samples; that null ends play's loop.
            return queue.pollFirst();
        }

        private synchronized void stop() {
            stopped = true;
            queue.clear();
            notifyAll();
        }

        private void play() {
            GlassesAudioPlayback player = null;
            byte[] config = null;
            try {
                AudioDeviceInfo output = phoneSpeaker();
                if (output == null) throw new IOException("找不到手机扬声器");
                for (Sample sample; (sample = take()) != null; ) {
                    // A new player is built for the first sample and whenever the codec config
                    // bytes change, and ready fires each time one is built.
                    if (!Arrays.equals(sample.config, config)) {
                        if (player != null) { player.close(); player = null; }
                        config = sample.config;
                        player = new GlassesAudioPlayback(config, output, "NuvoPhoneSpeaker");
                        // Building the player may take time, so stop is checked again before
                        // signalling ready.
                        if (stopped) return;
                        ready.run();
                    }
                    if (stopped) return;
                    player.write(sample.data, sample.pts);
                }
            } catch (IOException | RuntimeException failure) {
                Log.w("NuvoPhoneSpeaker", "Phone speaker failed", failure);
                stopSpeaker(this, "手机扬声器暂时无法播放眼镜声音。");
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                stopSpeaker(this, "");
            } finally {
                // The player is released on every exit path, including a stop that returns
                // mid-loop.
                if (player != null) player.close();
            }
        }

        @Override
        public void close() {
            // A null message closes without calling the failure callback.
            stopSpeaker(this, null);
        }
    }

    private static final class Sample {
        final byte[] config;
        final byte[] data;
        final long pts;
        Sample(byte[] config, byte[] data, long pts) {
            this.config = config;
            this.data = data;
            this.pts = pts;
        }
    }

    private final class Capture {
        /**
         * Each capture gets its own stream, so a stopped stream is never reused.
         */
        final PhoneRecordingAudio stream = new PhoneRecordingAudio(session, serverPath);
        boolean stopping;
    }
}

/*
 * Owns an AAC MediaCodec decoder and a streaming AudioTrack, optionally routed to a chosen output
 * device. The constructor starts both and releases them again if any step fails. write feeds one
 * access unit into the decoder and drains decoded PCM into the track with blocking writes, so it
 * runs at playback pace. close releases both, and the object must not be used afterwards.
 */
package com.cymezo.ui;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Decodes AAC frames from the glasses and plays them as 48 kHz stereo 16-bit PCM. */
public final class GlassesAudioPlayback implements Closeable {
  private static final int STEREO = AudioFormat.CHANNEL_OUT_STEREO;
  private static final int PCM = AudioFormat.ENCODING_PCM_16BIT;
  private final MediaCodec codec;
  private final AudioTrack track;
  private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
  private final String logTag;
  /**
   * Set once the first sample above magnitude 128 is seen, so the non-silence log fires only once
   * per instance.
   */
  private boolean signalLogged;

  public GlassesAudioPlayback(byte[] config, AudioDeviceInfo output, String logTag)
      throws IOException {
    this.logTag = logTag;
    int minimum = AudioTrack.getMinBufferSize(48_000, STEREO, PCM);
    if (minimum <= 0) {
      throw new IOException("无法建立音频输出");
    }
    AudioTrack created = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
            .build())
        .setAudioFormat(new AudioFormat.Builder()
            .setEncoding(PCM)
            .setSampleRate(48_000)
            .setChannelMask(STEREO)
            .build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(Math.max(minimum, 960 * 12))
        .build();
    MediaCodec decoder = null;
    try {
      if (created.getState() != AudioTrack.STATE_INITIALIZED) {
        throw new IOException("无法开始播放音频");
      }
      if (output != null && !created.setPreferredDevice(output)) {
        throw new IOException("无法选用手机扬声器");
      }
      decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      MediaFormat format = GlassesCapture.aacFormat(config);
      format.setInteger(MediaFormat.KEY_PCM_ENCODING, PCM);
      decoder.configure(format, null, null, 0);
      decoder.start();
      created.play();
    } catch (IOException | RuntimeException failure) {
      if (decoder != null) {
        // The nested try ensures the track is still released if releasing the decoder throws.
        try {
          decoder.release();
        } finally {
          created.release();
        }
      } else {
        created.release();
      }
      // The original exception propagates after cleanup, so callers see why construction failed.
      throw failure;
    }
    codec = decoder;
    track = created;
    Log.i(logTag, "Receiver audio output started");
  }

  /** Decodes one AAC access unit; it is dropped if no input buffer frees up in time. */
  public void write(byte[] aac, long presentationUs) throws IOException {
    // Draining first returns pending output buffers, so the decoder is more likely to have a free
    // input buffer.
    drain(0);
    // Waits at most 4 ms for an input buffer, since the timeout is in microseconds.
    int input = codec.dequeueInputBuffer(4_000);
    if (input < 0) {
      return;
    }
    ByteBuffer buffer = codec.getInputBuffer(input);
    if (buffer == null || aac.length > buffer.remaining()) {
      throw new IOException("音频数据过大");
    }
    buffer.put(aac);
    codec.queueInputBuffer(input, 0, aac.length, presentationUs, 0);
    drain(4_000);
  }

  private void drain(long timeout) throws IOException {
    int output = codec.dequeueOutputBuffer(info, timeout);
    // Negative values other than INFO_TRY_AGAIN_LATER, such as format or buffer changes, carry no
    // data and just lead to the next dequeue.
    while (output != MediaCodec.INFO_TRY_AGAIN_LATER) {
      if (output >= 0) {
        try {
          ByteBuffer data = codec.getOutputBuffer(output);
          if (data != null && info.size != 0) {
            data.position(info.offset);
            data.limit(info.offset + info.size);
            if (!signalLogged) {
              for (int i = data.position(); i + 1 < data.limit(); i += 2) {
                // Reads little-endian 16-bit samples; only the first scan that finds a loud one
                // logs.
                short sample = (short) ((data.get(i) & 255) | (data.get(i + 1) << 8));
                if (Math.abs(sample) > 128) {
                  Log.i(logTag, "Receiver audio is playing a non-silent sample");
                  signalLogged = true;
                  break;
                }
              }
            }
            while (data.hasRemaining()) {
              // Writes may be partial, so loop until the buffer is consumed; a zero or negative
              // return stops playback with an exception.
              int written = track.write(data, data.remaining(), AudioTrack.WRITE_BLOCKING);
              if (written <= 0) {
                throw new IOException("音频输出中断");
              }
            }
          }
        } finally {
          // The buffer goes back to the codec even if writing fails, so the decoder's output
          // buffers are not held up.
          codec.releaseOutputBuffer(output, false);
        }
      }
      output = codec.dequeueOutputBuffer(info, 0);
    }
  }

  @Override
  public void close() {
    try {
      codec.release();
    } finally {
      track.release();
    }
  }
}

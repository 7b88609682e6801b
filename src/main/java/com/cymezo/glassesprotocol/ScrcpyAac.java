/*
 * Parses a blocking audio stream: a 4-byte codec tag, then repeated frames of an 8-byte header and
 * a length-prefixed payload, all big-endian through DataInputStream. Config frames replace the
 * stored codec config, and audio frames are passed to the listener together with it. Audio frames
 * that arrive before the first config are dropped.
 */
package com.cymezo.glassesprotocol;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** Reads a raw AAC stream: a codec id, then framed config and audio packets. */
public final class ScrcpyAac {
  private static final long CONFIG = 1L << 62;
  /**
   * Bit 62 flags a config frame; the low 61 bits hold the presentation time.
   */
  private static final long PTS_MASK = (1L << 61) - 1L;

  private ScrcpyAac() {
  }

  public static void read(InputStream input, BooleanSupplier stopping, Listener listener)
      throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(input));
    if (in.readInt() != 0x616163 /* "aac" */) {
      throw new IOException("眼镜无法提供 AAC 音频");
    }
    byte[] config = null;
    // stopping is checked only between frames, so a stalled stream keeps this loop blocked in
    // readLong until the input closes.
    while (!stopping.getAsBoolean()) {
      long header = in.readLong();
      int length = in.readInt();
      if (length <= 0 || length > 64 * 1024) {
        throw new IOException("眼镜音频数据无效");
      }
      byte[] data = new byte[length];
      in.readFully(data);
      if ((header & CONFIG) != 0) {
        config = data;
        listener.configChanged();
      } else if (config != null) {
        listener.packet(
            config,
            data,
            header & PTS_MASK,
            SystemClock.elapsedRealtimeNanos() / 1_000L);
      }
    }
  }

  public interface Listener {
    default void configChanged() {}

    void packet(byte[] config, byte[] aac, long glassesPresentationUs, long localArrivalUs);
  }
}

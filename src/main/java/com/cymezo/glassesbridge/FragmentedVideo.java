/*
 * The low-latency side of the web cast. Not finished yet: no fMP4 init segment or fragments are
 * built, so currentFormat stays null until the muxer lands (issue 7).
 */
package com.cymezo.glassesbridge;

final class FragmentedVideo {
    static final class Format {
        final int generation;
        final String codec;
        final byte[] init;

        Format(int generation, String codec, byte[] init) {
            this.generation = generation;
            this.codec = codec;
            this.init = init;
        }
    }

    static final class Batch {
        final byte[] data;
        final long next;

        Batch(byte[] data, long next) {
            this.data = data;
            this.next = next;
        }
    }

    synchronized void dimensions(int width, int height) { }

    synchronized void configure(byte[] config) { }

    synchronized void add(byte[] frame, long pts, boolean key) { }

    synchronized Format currentFormat() { return null; }

    synchronized Batch read(int generation, long index) { return null; }

    synchronized long playbackLagMillis(long time) { return 0; }

    synchronized void close() { }
}

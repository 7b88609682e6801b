/*
 * The HLS side of the web cast. Not finished yet: it keeps no segments, so ready stays false and
 * the page's HLS player gets 503 until the MPEG-TS segmenter lands (issue 7).
 */
package com.cymezo.glassesbridge;

final class HlsVideo {
    synchronized void formatChanged() { }

    synchronized void configure(byte[] config) { }

    synchronized void add(byte[] frame, long pts, boolean key) { }

    synchronized boolean ready() { return false; }

    synchronized byte[] playlist() { return null; }

    synchronized byte[] segment(long index) { return null; }
}

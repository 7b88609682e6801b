/*
 * Stand-in, not app code: the phone's MP4 muxer. Like the real one it keeps its own handle on the
 * output file, so the caller may close its descriptor after creating the muxer; Robolectric's muxer
 * otherwise writes through the caller's descriptor. The handle is reopened through /proc/self/fd.
 */
package com.cymezo.stubs;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

@Implements(MediaMuxer.class)
public class PhoneMuxer extends ShadowMediaMuxer {
    private static final List<FileOutputStream> OWN = new ArrayList<>();

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            FileOutputStream own = new FileOutputStream("/proc/self/fd/" + number.getInt(fd));
            synchronized (OWN) { OWN.add(own); }
            return ShadowMediaMuxer.nativeSetup(own.getFD(), format);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}

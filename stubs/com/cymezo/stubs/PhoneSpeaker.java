/*
 * Stand-in, not app code: the phone's audio output. Robolectric's AudioTrack cannot be routed to a
 * device; here routing to the built-in speaker that the host lists succeeds, as on a phone.
 */
package com.cymezo.stubs;

import android.media.AudioDeviceInfo;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PhoneSpeaker extends ShadowAudioTrack {
    @Implementation
    protected boolean setPreferredDevice(AudioDeviceInfo device) {
        return device == null || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }
}

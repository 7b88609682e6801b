/*
 * Stand-in, not app code: Robolectric's USB connection with its bulk transfers routed to the
 * stand-in glasses (GlassesDevice). Writes to an OUT endpoint go to the device, reads from an IN
 * endpoint take what the device sends back.
 */
package com.cymezo.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class GlassesUsbConnection extends ShadowUsbDeviceConnection {
    private GlassesDevice.Link link;

    private synchronized GlassesDevice.Link link() {
        if (link == null && GlassesDevice.attached != null) link = GlassesDevice.attached.new Link();
        return link;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface adb, boolean force) { return GlassesDevice.attached != null; }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        GlassesDevice.Link target = link();
        if (target == null) return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? target.toPhone(buffer, offset, length, timeout) : target.fromPhone(buffer, offset, length);
    }

    @Implementation
    protected void close() {
        GlassesDevice.Link target = link;
        if (target != null) target.close();
    }
}

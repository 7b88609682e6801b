/*
 * Sets up the QR scanner to accept only codes that DesktopInvitation.parse can read, with its own
 * instruction and error text.
 */
package com.cymezo.glassesbridge;

import com.cymezo.ui.ProjectionQrScanner;

public final class DesktopScanActivity extends ProjectionQrScanner {
    @Override protected String instructions() {
        return "把电脑或安卓平板显示的投屏码放进取景框。";
    }

    @Override protected String invalidMessage() {
        return "请扫电脑或安卓平板 App 显示的投屏码。";
    }

    @Override protected boolean accepts(String code) {
        return DesktopInvitation.parse(code) != null;
    }
}

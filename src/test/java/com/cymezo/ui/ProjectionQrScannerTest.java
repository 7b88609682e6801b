/*
 * Drives DesktopScanActivity with synthetic camera frames. frame draws a QR code into a luma
 * plane, decode reads that plane, and scanned acts on the decoded text. A code that is not an
 * invitation must leave the activity open and show a hint. A valid invitation must finish the
 * activity with RESULT_OK, carrying the text unchanged as the "pairing" extra.
 */
package com.cymezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymezo.glassesbridge.DesktopScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProjectionQrScannerTest {
    private static final String INVITE = "rokid-desktop/1|192.168.1.20|37845|" + "ab".repeat(32);

    /** A camera frame's luma plane showing the code. */
    public static byte[] frame(String text, int size) throws com.google.zxing.WriterException {
        // Each module becomes one luma byte, 0 for dark and 255 for light. Bytes are stored row by
        // row at index y*size+x, so a size of 300 gives 90 000 bytes.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] luma = new byte[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) luma[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        return luma;
    }

    @Test public void rejectsOtherCodesAndHandsBackAnInvite() throws Exception {
        DesktopScanActivity scanner = Robolectric.buildActivity(DesktopScanActivity.class).setup().get();
        scanner.scanned(scanner.decode(frame("https://example.com/", 300), 300, 300, 300));
        assertFalse(scanner.isFinishing());
        ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // The hint is expected in the third child of the activity's layout root.
        assertTrue(((TextView) root.getChildAt(2)).getText().toString().contains("请扫电脑或安卓平板 App 显示的投屏码"));

        scanner.scanned(scanner.decode(frame(INVITE, 300), 300, 300, 300));
        ShadowActivity shadow = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(INVITE, shadow.getResultIntent().getStringExtra("pairing"));
    }
}

package com.dorlarex.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    @Test
    public void qrCodeInThePreviewGoesBackToThePage() throws Exception {
        // the intent HostJsScope.QrCode builds
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)
                .putExtra("safe", false).putExtra("success", "5");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, i).setup().get();
        // The camera is a private field, so reflection is the only way to feed preview frames to
        // it.
        Field f = ScanActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame in NV21 format is a full luma plane plus half as many chroma bytes. A
        // 640x480 preview, for example, takes 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A flat grey frame contains no code, so the scan must keep running.
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scan.isFinishing());

        // The code is a square whose side is the preview height, so it fits in the frame.
        BitMatrix qr = new QRCodeWriter().encode("PICC-42", BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.height; x++)
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing());
        Intent r = shadowOf(scan).getResultIntent();
        assertEquals("ScanActivity", r.getStringExtra("TAG"));
        assertEquals("PICC-42", r.getStringExtra("content"));
        assertEquals("5", r.getStringExtra("success"));
    }
}

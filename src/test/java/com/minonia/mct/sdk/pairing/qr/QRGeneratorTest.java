package com.minonia.mct.sdk.pairing.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The pairing data drawn as a QR image reads back as the same pairing data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QRGeneratorTest {

    @Test
    public void pairingCodeSurvivesTheQrImage() throws Exception {
        QRCode code = new QRCode(QRCode.Os.android, "Pixel 7", 14, "HomeWifi", "ee76-4b", "192.168.0.5:9999");
        Bitmap image = QRGenerator.encode(code.toString(), 300, 300);
        assertNotNull(image);

        int[] pixels = new int[300 * 300];
        image.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels))));

        QRCode read = new QRCode(result.getText());
        assertEquals(QRCode.Os.android, read.getOs());
        assertEquals("Pixel 7", read.getDeviceName());
        assertEquals(14, read.getVersion());
        assertEquals("HomeWifi", read.getAddress());
        assertEquals("ee76-4b", read.getToken());
        assertEquals("192.168.0.5:9999", read.getExtra());
    }

    @Test
    public void unknownOsAndMissingFieldsParseToDefaults() {
        QRCode read = new QRCode("x,iPhone");
        assertEquals(QRCode.Os.unknown, read.getOs());
        assertEquals("iPhone", read.getDeviceName());
        assertEquals(0, read.getVersion());
        assertEquals("", read.getExtra());
    }
}

/*
 * Renders a string as a QR code bitmap of the requested size using ZXing, painting each set module
 * black and each clear one white.
 */
package com.minonia.mct.sdk.pairing.qr;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRGenerator {

    public static Bitmap encode(final String code, final int width, final int height) {
        Bitmap bmp = null;

        try {
            final BitMatrix bm = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, width, height);
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    bmp.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException ignore) {
        }

        return bmp;
    }
}

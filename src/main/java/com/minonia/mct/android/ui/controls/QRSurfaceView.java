/*
 * Shows a live camera preview and tries to read QR codes from each preview frame. surfaceChanged
 * opens camera 0 through startPreview, and surfaceDestroyed closes it through stopPreview. Both
 * are synchronized and share the camera and previewing fields, which onPreviewFrame also reads.
 * Each frame is decoded twice with ZXing's multi QR reader. The first pass works on the raw YUV
 * luminance. The second works on an RGB image converted from the YUV bytes, with a colour filter
 * that turns reddish pixels white and some bright bluish-green pixels near black.
 */
package com.minonia.mct.android.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.List;

public class QRSurfaceView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    Camera camera;
    /**
     * Set only once startPreview completes and cleared in stopPreview; it stops the camera being
     * opened twice and makes onPreviewFrame ignore frames when off.
     */
    boolean previewing;
    private int previewHeight;
    private int previewWidth;
    Callback callback = null;
    /**
     * Chosen on the first start and kept afterwards, so later surface changes reuse the same size
     * and layout.
     */
    Camera.Size previewSize = null;
    final String tag = QRSurfaceView.class.getSimpleName();
    QRCodeMultiReader singleReader = new QRCodeMultiReader();
    QRCodeMultiReader multiReader = new QRCodeMultiReader();
    /**
     * Starts empty because both dimensions are still zero when fields initialize; onPreviewFrame
     * reallocates it to width times height ARGB values whenever the preview size changes.
     */
    int[] pixels = new int[previewWidth * previewHeight];

    public QRSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }

    public QRSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHolder();
    }

    private void initHolder() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Push buffers are required for camera preview surfaces on older Android versions and
        // ignored on newer ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Opens camera 0, picks a focus mode, sizes the preview and the view, then starts sending
     * frames to onPreviewFrame. Returns whether previewing is now on; while already previewing it
     * changes nothing and returns true.
     */
    @SuppressLint({"NewApi"})
    private synchronized boolean startPreview(int width, int height) {
        boolean started = false;
        try {
            if (!this.previewing) {
                this.camera = Camera.open(0);
                if (this.camera == null) {
                   Log.d(this.tag, "Camera is null!!");
                   return started;
                }

                Camera.Parameters parameters = this.camera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
               // Takes the first supported mode in the order continuous video, continuous picture,
               // macro, auto; if none is listed the camera default stays.
               if (focusModes.contains("continuous-video")) {
                    parameters.setFocusMode("continuous-video");
                } else if (focusModes.contains("continuous-picture")) {
                    parameters.setFocusMode("continuous-picture");
                } else if (focusModes.contains("macro")) {
                    parameters.setFocusMode("macro");
                } else if (focusModes.contains("auto")) {
                    parameters.setFocusMode("auto");
                }
               // The surface size is only a fallback here; it is replaced below whenever a
               // supported preview size was chosen.
               parameters.setPreviewSize(width, height);
                this.camera.setDisplayOrientation(90);

                if(previewSize == null) {
                    // first supported size that fits inside the view, otherwise the last one listed
                    Rect boundingRect = new Rect(getLeft(), getTop(), getRight(),
                            getBottom());
                   List<Camera.Size> sizes = this.camera.getParameters()
                            .getSupportedPreviewSizes();
                    Camera.Size optimalSize = null;
                    for(final Camera.Size ptr: sizes ) {
                        optimalSize = ptr;
                        // Both sides must be strictly smaller. Example: sizes 1920x1080, 1280x720,
                        // 640x480 on a 1080x1776 view give 640x480, because the first two are too
                        // wide.
                        if (ptr.width < boundingRect.width() && ptr.height < boundingRect.height())
                            break;
                    }
                   previewSize = optimalSize;
                }

                if(previewSize != null) {
                    // The view is resized to the exact preview size, using width and height as the
                    // camera reports them, without swapping for the 90 degree display rotation.
                    ViewGroup.LayoutParams layout = getLayoutParams();
                    layout.height = previewSize.height;
                    layout.width = previewSize.width;
                    setLayoutParams(layout);
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }
               this.camera.setParameters(parameters);
                this.camera.setPreviewDisplay(getHolder());
                this.camera.setPreviewCallback(this);
                this.camera.startPreview();
               this.previewing = true;
           }
        } catch (Exception e) {
            Log.e(this.tag, "Exception: startPreview", e);
            // Only a camera that never reached previewing is released, so the next surfaceChanged
            // can open it again.
            if (!this.previewing && this.camera != null) {
                this.camera.setPreviewCallback(null);
                this.camera.release();
                this.camera = null;
            }
        }
        started = this.previewing;
        return started;
    }

    private synchronized void stopPreview() {
        if (this.previewing)
        {
            if (this.camera != null)
            {
                this.camera.stopPreview();
               // The callback is cleared before release so no frame reaches onPreviewFrame from a
               // released camera.
               this.camera.setPreviewCallback(null);
                this.camera.release();
            }
           this.camera = null;
            this.previewing = false;
       }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs with the new surface size on each change; once previewing, the call returns without
        // reconfiguring.
        startPreview(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(previewing) {
            try {
                // The size is read from the camera on every frame, so a new preview size makes the
                // pixel buffer be reallocated below.
                int previewHeightNew = camera.getParameters().getPreviewSize().height;
                int previewWidthNew = camera.getParameters().getPreviewSize().width;

                if ((previewHeightNew != previewHeight) || (previewWidthNew != previewWidth)) {
                    pixels = null;
                    previewHeight = previewHeightNew;
                    previewWidth = previewWidthNew;
                }

                if(pixels == null) {
                    pixels = new int[previewWidth * previewHeight];
                }
                PlanarYUVLuminanceSource yuvSource = null;
                if(previewSize != null) {
                    // The first pass uses the first width times height bytes, the Y plane, as
                    // luminance, with no crop and no mirroring.
                    yuvSource = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
                }
                BinaryBitmap yuvBitmap = new BinaryBitmap(new HybridBinarizer(yuvSource));
                try {
                    multiReader.decodeMultiple(yuvBitmap);
                } catch (NotFoundException ex) {
                    Log.i(tag, "Exception: processResult : NotFoundException ", ex);
                }

                // convert from yuv to rgb

                int index = 0;
                int yp = 0;
                // Chroma starts right after the Y plane; luma row j uses interleaved V,U row j/2,
                // each holding width bytes, so one chroma row serves two luma rows.
                int y1 = previewWidth * previewHeight;
                for (int j = 0; j < previewHeight; ++j) {
                    int uvp = y1 + (j >> 1) * previewWidth;
                    int u = 0;
                    int v = 0;
                    for (int i = 0; i < previewWidth; ++i, ++yp) {
                        int y = (0xff & ((int) data[yp])) - 16;
                        if (y < 0)
                            y = 0;
                        // A new V,U pair is read on even columns only, so each pair colours two
                        // neighbouring pixels; past the end of data the chroma falls back to zero,
                        // which gives grey.
                        if ((i & 1) == 0) {
                            if(uvp < data.length) {
                                v = (0xff & data[uvp++]) - 128;
                                u = (0xff & data[uvp++]) - 128;
                            } else {
                                u = 0;
                                v = 0;
                            }
                        }

                        // Fixed-point BT.601 coefficients scaled by 1024; clamping to 262143 (18
                        // bits) keeps each channel in 0..255 after the shift by 10. Example: raw Y
                        // 235 with zero chroma gives y=219, r=g=b=261048, and 261048>>10=254.
                        int y1192 = 1192 * y;
                        int r = (y1192 + 1634 * v);
                        int g = (y1192 - 833 * v - 400 * u);
                        int b = (y1192 + 2066 * u);

                        r = Math.max(0, Math.min(r, 262143));
                        g = Math.max(0, Math.min(g, 262143));
                        b = Math.max(0, Math.min(b, 262143));

                        int red = (r >> 10) & 0xff;
                        int green = (g >> 10) & 0xff;
                        int blue = (b >> 10) & 0xff;

                        // strongly red pixels become white, bright low-red pixels with balanced green/blue become near black
                        int minval = Math.abs(green - blue);
                        int avg2 = (green/2 + blue/2);
                        // Example: RGB 200,100,100 gives avg2 100 and 160>100, so white; RGB
                        // 50,150,140 gives minval 10, avg2 145 and 50<=87, so near black.
                        if (red - 40 > avg2) {
                            red = green = blue = 254;
                        }
                        else if (minval <= 30 && (avg2>=128 && red <= (int)(0.6 * avg2))) {
                            red = green = blue = 10;
                        }

                        // Opaque ARGB in row-major order, the layout that RGBLuminanceSource
                        // reads.
                        pixels[index++] = 0xff000000 | (red << 16) | (green << 8) | blue;
                    }
                }


                RGBLuminanceSource luminanceSource = new RGBLuminanceSource(previewWidth,
                        previewHeight, pixels);
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));

                // The second pass decodes the filtered image with a new reader created for each
                // frame.
                QRCodeMultiReader reader = new QRCodeMultiReader();
                try {
                    reader.decodeMultiple(binaryBitmap);
                } catch (NotFoundException ex) {
                    Log.i(tag, "Exception: processResult : NotFoundException ", ex);
                } catch (Exception ex) {
                    Log.i(tag, "Exception: processResult " + ex.toString(), ex);
                }
            } catch (Exception ex) {
                Log.i(tag, "Exception: onPreviewFrame "
                        + ex.toString(), ex);
            }
        }
    }

    public interface Callback {

    }
}

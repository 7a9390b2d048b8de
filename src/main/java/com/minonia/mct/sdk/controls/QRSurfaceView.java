/*
 * Shows a live preview from camera 0 in a SurfaceView and scans each preview frame for a QR code
 * with ZXing, passing the decoded text to a Callback. The surface lifecycle drives the camera:
 * surfaceChanged opens it and starts the preview, and surfaceDestroyed stops and releases it.
 * openCamera and releaseCamera are synchronized on the view and share the previewRunning flag,
 * which onPreviewFrame checks before decoding. The preview size is picked once and kept in
 * previewSize, which later opens and the frame decoder both reuse.
 */
package com.minonia.mct.sdk.controls;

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
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.List;

@SuppressWarnings("deprecation")
public class QRSurfaceView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * onPreviewFrame calls this on every successful decode, so the same code can be reported on
     * many consecutive frames.
     */
    Callback callback = null;
    QRCodeMultiReader qrReader;
    Camera cameraDevice;
    /**
     * Chosen on the first open and kept afterwards; it also gives the frame dimensions the decoder
     * assumes.
     */
    Camera.Size previewSize = null;
    /**
     * True only between a started preview and releaseCamera; it blocks a second open and stops
     * decoding once cleared.
     */
    boolean previewRunning;
    final String logTag = QRSurfaceView.class.getSimpleName();
    public final void setCallback(Callback callback) {this.callback = callback;}


    public QRSurfaceView(Context context) {
        super(context);
        qrReader = new QRCodeMultiReader();
        initView();
    }

    public QRSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        qrReader = new QRCodeMultiReader();
        initView();
    }

    public QRSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        qrReader = new QRCodeMultiReader();
        initView();
    }

    private void initView() {
        getHolder().addCallback(this);
        // A deprecated setting, which is why the class suppresses deprecation warnings along with
        // its use of android.hardware.Camera.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns whether the preview is running afterwards; if it is already running, nothing is done
     * and true is returned. Any exception releases a half-opened camera so that a later call can
     * retry Camera.open.
     */
    @SuppressLint("NewApi")
    private synchronized boolean openCamera(int width, int height) {
        try {
            if(!previewRunning) {
                cameraDevice = Camera.open(0);

                if(cameraDevice == null) {
                    Log.d(logTag,"Camera is null!!");
                    return false;
                }

                Camera.Size size = null;

                Camera.Parameters parameters = cameraDevice.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();

                // Takes the first supported mode in this order: continuous video, continuous
                // picture, macro, auto; if none is supported, the camera's default stays.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                // A provisional size from the caller, replaced below whenever previewSize is
                // known.
                parameters.setPreviewSize(width, height);

                // Rotates only the on-screen preview; frames passed to onPreviewFrame keep the
                // sensor orientation.
                cameraDevice.setDisplayOrientation(90);

                Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());

                if(previewSize == null) {
                    List<Camera.Size>  supportedSizes = cameraDevice.getParameters().getSupportedPreviewSizes();
                    // When no size fits inside the view, the last supported size is used
                    for(Camera.Size sz : supportedSizes) {
                       size = sz;
                       // Takes the first size in list order that is strictly smaller than the view
                       // in both width and height. With a 1080 by 1920 view and sizes 1920x1080
                       // then 640x480, 1920 fails the width test and 640x480 is chosen.
                       if(sz.width < rect.width() && sz.height < rect.height()) {
                            break;
                       }
                    }
                    previewSize = size;
                }

                if(previewSize != null) {
                    // Pins the layout to the view's current pixel bounds before the chosen preview
                    // size is applied.
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    lp.height = rect.height();
                    lp.width = rect.width();

                    setLayoutParams(lp);
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }

                cameraDevice.setParameters(parameters);

                // Display, callback and start come after setParameters, so the preview starts with
                // the chosen size and focus mode.
                cameraDevice.setPreviewDisplay(getHolder());
                cameraDevice.setPreviewCallback(this);
                cameraDevice.startPreview();

                previewRunning = true;
            }
        } catch(Exception ex) {
            Log.e(logTag,"startPreview", ex);
            // Only a camera that never reached a running preview is released here; previewRunning
            // stays false, so the method returns false.
            if(!previewRunning && cameraDevice != null) {
                cameraDevice.release();
                cameraDevice = null;
            }
        }

        return previewRunning;
    }

    /**
     * Reopens with the size kept from an earlier open, so previewSize must already have been set
     * by a successful openCamera.
     */
    public final synchronized void startPreview() { openCamera(previewSize.width, previewSize.height); }

    /**
     * Clearing the preview callback before release stops further onPreviewFrame calls; nothing
     * happens when no preview is running.
     */
    public final synchronized void releaseCamera() {
        if(previewRunning) {
            if(cameraDevice != null) {
                cameraDevice.stopPreview();
                cameraDevice.setPreviewCallback(null);
                cameraDevice.release();
            }

            cameraDevice = null;
            previewRunning = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A running preview turns this into a no-op, so size changes after the first open are not
        // applied.
        openCamera(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {releaseCamera();}

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Drops frames that arrive after releaseCamera has cleared the flag.
        if(!previewRunning) return;

        try {
            PlanarYUVLuminanceSource source = null;

            if (previewSize != null) {
                // Reads the first width*height bytes as luminance, which matches the Y plane of
                // the default NV21 preview format; the crop covers the whole frame, unmirrored.
                source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                          0, 0, previewSize.width, previewSize.height, false);
            }

            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            // decode throws NotFoundException when the frame holds no QR code, and that case is
            // ignored below.
            Result result = qrReader.decode(bitmap);
            try {
                // If getText or the callback throws, the callback is called again with null.
                callback.onCodeScanned(result.getText());
            } catch(Exception ex) {
                callback.onCodeScanned(null);
            }

        } catch (NotFoundException nfex) {

        } catch(Exception ex) {
            // Other failures are logged at info level, and decoding carries on with the next
            // frame.
            Log.i(logTag, "onPreviewFrame", ex);
        }
    }

    /**
     * A single-method listener that gets the decoded text, or null after a failed delivery.
     */
    public interface Callback { public void onCodeScanned(String code);}
}

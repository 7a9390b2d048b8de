package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.sdk.controls.QRSurfaceView;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.p2p.events.SourceInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Target-side pairing by QR code: the code the source shows (IP, port, SSID, session) is decoded
 * and the content download starts from that address. Subclasses may first try a faster link
 * (Wi-Fi Direct); connectionLimitTimer then falls back to the address in the code.
 */
public class MCTQRCodeScanning extends MctContentRetrievingAbstractActivity implements View.OnClickListener {

    /** Told the source's compatibility version once the source info is known. */
    public interface CompatibilityCallback {
        void onCompatibilityChecked(String compatibilityVersion, String os);
    }

    /** Source info read from the source after the scan; null until then. */
    protected SourceInfo targetInfo;
    protected CompatibilityCallback compatibilityCallback;
    /** Runs the fallback download; set while no download was started for the scanned code. */
    protected Timer connectionLimitTimer;
    private String p2pId;
    private QRSurfaceView qrSurface;

    @Override
    protected Object getLogTag() {
        return "MCT_QRCodeTarget";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_qr_scanning);
        setActionBarTitleRes(R.string.qr_scanning_title);
        findViewById(R.id.qr_manual_entry_button).setOnClickListener(this);
        // the camera view hands each decoded code to this screen
        qrSurface = (QRSurfaceView) findViewById(R.id.qr_surface);
        qrSurface.setCallback(new QRSurfaceView.Callback() {
            @Override
            public void onCodeScanned(String code) {
                onQrCodeScanned(code);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qr_manual_entry_button) {
            startActivity(new Intent(this, ClientIpAndPortEntryActivity.class));
        }
    }

    /** Called with the text of a decoded QR code. */
    public final void onQrCodeScanned(String text) {
        final QRCode code;
        try {
            code = new QRCode(text);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.qr_code_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        qrCode = code;
        // one code is enough: the camera stops so that later frames start no second connection
        qrSurface.releaseCamera();
        logDscStatus("DSC : QR code scanned for " + code.getDeviceName());
        connectionLimitTimer = new Timer();
        connectionLimitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (connectionLimitTimer != null) {
                    connectionLimitTimer = null;
                    logDscStatus("DSC : connection time limit reached, using Wi-Fi IP " + code.getDeviceName());
                    downloadServerContent(code.getDeviceName(), code.getVersion(), code.getExtra(), code.getSuffix());
                }
            }
        }, getResources().getInteger(R.integer.qr_connection_limit_seconds) * 1000L);
        connectToSource();
    }

    /** Plain Wi-Fi: downloads straight from the scanned address. */
    public void connectToSource() {
        if (connectionLimitTimer != null && qrCode != null) {
            connectionLimitTimer.cancel();
            connectionLimitTimer = null;
            final QRCode code = qrCode;
            // connecting talks to the other phone: off the UI thread, as the fallback timer does
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadServerContent(code.getDeviceName(), code.getVersion(), code.getExtra(), code.getSuffix());
                }
            }).start();
        }
    }

    /** The source's Wi-Fi Direct device name, once known. */
    public String getP2pId() {
        return p2pId;
    }

    /** Keeps the source's Wi-Fi Direct device name. */
    protected final void setP2pId(String p2pId) {
        this.p2pId = p2pId;
    }

    /** Reads the source's info (version, Wi-Fi Direct name) from the scanned address. */
    protected final void connectToServer(String host, int port, String sessionId, String version, String os) {
        targetInfo = downloadSourceInfo(host, port, sessionId, version, os);
    }

    /** Records how the link to the source was chosen. */
    protected final void logDscStatus(String status) {
        mLog.info(getLogTag().toString(), status);
        setAdditionalValue("dsc_status", status);
    }

    /** True when a TCP connection to host:port opens within 3 s. */
    protected final boolean pingHost(String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    protected final String getConnectedSsid() {
        return getWifiSsid();
    }

    @Override
    protected void onServerConnected() {
    }

    @Override
    protected void continueContentRetrieving() {
        if (qrCode != null) {
            downloadServerContent(qrCode.getDeviceName(), qrCode.getVersion(), qrCode.getExtra(), qrCode.getSuffix());
        }
    }

    @Override
    protected void notifyStatus(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** The Wi-Fi network named in the scanned code. */
    @Override
    protected String getPairingNetworkName() {
        return qrCode != null ? qrCode.getAddress() : "";
    }

    @Override
    public void onConnected(int networkType) {
    }

    @Override
    public void onDisconnected() {
        waitForWifi();
    }
}

/*
 * Source-side pairing screen that shows a QR code plus the IP address and port a receiving device
 * uses to connect. onResume, onConnected, onTransferReady and onGroupInfoAvailable all trigger
 * generateQr, which prepares the transfer service on the UI thread and then starts a worker
 * thread. The worker builds the QRCode, encodes it into qrBitmap, sets up the Mct nearby session
 * and posts message 123. handler receives that message on the main thread, displays the bitmap and
 * dismisses the progress dialog. generatingQr is shared by both threads to block overlapping runs.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;
import com.bridato.syncdrive.android.ui.util.MCTCustomTextView;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.sdk.pairing.qr.QRGenerator;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.utilities.Version;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.http.conn.util.InetAddressUtils;

public class QRCodeGenerator extends ContentTransferBaseActivity implements View.OnClickListener,
        ConnectivityState.Listener, AutomaticWifiDirect.WifiDirectStatus
{

    ImageView qrImageView;

    /**
     * Created in onCreate on the main thread, so its callback runs on the main looper; the worker
     * thread posts to it instead of touching views.
     */
    Handler handler;

    /**
     * Holds the generating dialog from generateQr; the handler dismisses it and nulls the
     * reference once the QR is shown.
     */
    ProgressDialog progressDialog;

    /**
     * True only between onStart and onStop, and returned by isListening.
     */
    private boolean started;

    /**
     * Set by generateQr before any work and cleared when the worker finishes or preparation fails;
     * while it is true, further generateQr calls return at once and back presses are swallowed.
     */
    boolean generatingQr;

    /**
     * Constructed only when wifiDirectEnabled is true, so every use of it sits behind that flag.
     */
    AutomaticWifiDirect wifiDirect;

    @Inject
    ConnectivityState mConnectivityState;

    /**
     * Read by showConnectionError to suppress the error toast; onActivityResult clears it.
     */
    private boolean resultPending = false;

    /**
     * Written by the worker thread and read by the handler on the main thread; stays null until an
     * encode succeeds.
     */
    Bitmap qrBitmap = null;

    private TextView titleView = null;

    private CharSequence titleText = null;

    boolean wifiDirectEnabled = false;

    private boolean secondaryOptionEnabled = false;

    /**
     * Switches to WIFI_DIRECT only when the worker finds Wi-Fi Direct group info; onClick reads it
     * to decide whether to pass the SSID and passphrase.
     */
    AutomaticWifiDirect.TransferMethods transferMethod = AutomaticWifiDirect.TransferMethods.FIXED_AP;

    private String p2pId = null;

    protected String p2pSsid = null;

    /**
     * True offers help through the action-bar icon and onBeforeStart; false shows an underlined
     * inline info link instead.
     */
    private boolean useMovementMethod = true;

    /**
     * Registered at most once in onCreate, then unregistered and nulled in onDestroy.
     */
    private BroadcastReceiver scanReceiver = null;
    
    @Inject
    protected WifiHotSpotManager mHotSpotManager;

    @Override
    protected final Object getLogTag()
    {
        return "MCT_QRCodeSource";
    }

    public void setP2pId( String p2pId )
    {
        // When the argument is not the same object as the stored id, this logs it, stores it and
        // forwards it to transferService; a RemoteException is only printed, and the field keeps
        // the new value.
        if ( p2pId != this.p2pId )
        {
            mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: p2pID set to " + p2pId );
            this.p2pId = p2pId;
            try
            {
                transferService.setP2pId( p2pId );
            }
            catch ( RemoteException e )
            {
                e.printStackTrace();
            }
        }
    }

    public final void setP2pSsid( String p2pSsid )
    {
        // Uses the same identity check as setP2pId, but only stores and logs the value; nothing is
        // forwarded.
        if ( p2pSsid != this.p2pSsid )
        {
            mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: p2pSSID set to " + p2pSsid );
            this.p2pSsid = p2pSsid;
        }
    }

    public final String getP2pId()
    {
        return p2pId;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: onCreate()" );
        // Cleared here and set again in onPause.
        isPaused = false;
        sendPermissionFlags();
        // Both flags come from resources, so the build configuration decides whether Wi-Fi Direct
        // and the secondary option are used.
        wifiDirectEnabled = getResources().getBoolean( R.bool.wifi_direct_enabled );
        secondaryOptionEnabled = getResources().getBoolean( R.bool.qr_secondary_option );
        setActionBarTitleRes( R.string.qr_code_screen_title );
        setContentView( R.layout.qr_code_generator );
        useMovementMethod = getResources().getBoolean( R.bool.qr_use_help_icon );
        // Help-icon mode shows an action-bar button; otherwise the inline info text becomes an
        // underlined link that opens the same help dialog.
        if ( useMovementMethod )
        {
            showIconButton( R.drawable.ic_qr_help, false, true );
        }
        else
        {
            hideIcons();
            MCTCustomTextView infoTextView = (MCTCustomTextView) findViewById( R.id.qr_info_text );
            // useMovementMethod is false in this branch, so this always makes the view visible.
            infoTextView.setVisibility( useMovementMethod ? View.GONE : View.VISIBLE );
            SpannableString span = new SpannableString( getResources().getString( R.string.qr_code_info_link ) );
            span.setSpan( new UnderlineSpan(), 0, span.length(), 0 );
            infoTextView.setText( span );
            infoTextView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The line-break string fills both placeholders of the help message, the same
                    // pattern used in onBeforeStart and InfoLinkMovementMethod.
                    String lineBreak = getString(R.string.line_break);
                    showInfoDialog(getString(R.string.qr_code_help_title), getString(R.string.qr_code_help_message, lineBreak, lineBreak));
                }
            });
        }
        qrImageView = (ImageView) findViewById( R.id.qr_code_image );
        // Only message 123 is handled here and returns true; any other message returns false and
        // falls through to the Handler's own handling.
        handler = new Handler( new Handler.Callback() {

            @Override
            public boolean handleMessage( Message msg )
            {
                int invertEnabled = 0;

                boolean result = false;
                mLog.debug( "MCT_QRCodeSource", "got message=%d", msg.what );
                switch ( msg.what )
                {
                    // QR code generated
                    case 123:

                        try
                        {

                            // Inversion is read only when check_display_inversion is set;
                            // otherwise invertEnabled stays 0 and the bitmap is shown as is.
                            if ( getResources().getBoolean( R.bool.check_display_inversion ) )
                            {
                                // Secure.getInt without a default throws SettingNotFoundException
                                // when the key is absent, which falls back to the system
                                // high_contrast value with a default of 0.
                                invertEnabled = android.provider.Settings.Secure.getInt(
                                        getContentResolver(),
                                        "accessibility_display_inversion_enabled" );
                                mLog.debug( "MCT_QRCodeSource", "inversionEnabled=%d", invertEnabled );
                            }
                        }
                        catch ( Settings.SettingNotFoundException e )
                        {
                            invertEnabled = android.provider.Settings.System.getInt(
                                    getContentResolver(),
                                    "high_contrast", 0 );
                            mLog.info( "MCT_QRCodeSource",
                                    "Accessibility Inversion Settings Not Found : " + e.getMessage() );
                        }
                        catch ( Exception e )
                        {
                            mLog.info( "MCT_QRCodeSource",
                                    "Accessibility Inversion Settings Exception : " + e.getMessage() );
                            invertEnabled = 0;
                        }

                        // Only exactly 1 inverts the image: a setting of 1 shows
                        // invertBitmap(qrBitmap), while 0 or any other value shows qrBitmap
                        // unchanged.
                        if ( invertEnabled == 1 )
                        {
                            qrImageView.setImageBitmap( invertBitmap( qrBitmap ) );
                        }
                        else
                        {
                            qrImageView.setImageBitmap( qrBitmap );
                        }

                        // The dialog is dismissed only if it is still showing; a dialog already
                        // closed elsewhere keeps its reference.
                        if ( progressDialog != null )
                        {
                            if ( progressDialog.isShowing() )
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                                mLog.debug( "MCT_QRCodeSource", "time to dismiss generating qr dialog...." );
                            }
                        }



                        // Called on every 123 message, including those posted after failures, once
                        // the image is set and the dialog is handled.
                        onQrCodeShown();

                        Mct.getInstance().attachNearbyActivity( QRCodeGenerator.this );

                        result = true;
                        break;
                    default:
                        break;
                }
                return result;
            }
        } );

        TextView qr_title = (TextView) findViewById( R.id.qr_code_title );
        String deviceName = getString( R.string.device_name );
        String instructionText = getString( R.string.qr_code_instructions, deviceName );
        qr_title.setText( instructionText );
        qr_title.setContentDescription( instructionText );

        View manualEntryButton = findViewById( R.id.manual_entry_button );
        manualEntryButton.setOnClickListener( this );

        View wifiOptionsButton = findViewById( R.id.wifi_options_button );
        wifiOptionsButton.setOnClickListener( this );

        // Looks up the same view as qr_title; titleText captures the instructions text just set.
        titleView = (TextView) findViewById( R.id.qr_code_title );
        titleText = titleView.getText();

        // Hides the select file option when configured.
        TextView textView = (TextView) findViewById( R.id.select_file_text );
        // The select-file text may be absent from the layout, hence the null check; INVISIBLE
        // keeps the space it takes in the layout.
        if ( ( textView != null ) && ( getResources().getBoolean( R.bool.hide_select_file_option ) ) )
        {
            textView.setVisibility( View.INVISIBLE );
        }

        // The hint is set up only when both the primary and secondary hint integers are non-zero.
        if ( ( getResources().getInteger( R.integer.connection_hint_primary ) != 0 )
                && ( getResources().getInteger( R.integer.connection_hint_secondary ) != 0 ) )
        {
            TextView hintView = (TextView) findViewById( R.id.connection_hint );
            updateHintText( hintView );
            if ( getResources().getBoolean( R.bool.hide_connection_hint) )
            {
                hintView.setVisibility( View.GONE );
            }
            else
            {

                // When Wi-Fi hints are off, updateHintText leaves the view untouched, and devices
                // passing the isBlackBerryDevice check get the alternate hint string instead.
                if ( !getResources().getBoolean( R.bool.show_wifi_connection_hint) && isBlackBerryDevice() )
                {
                    hintView.setText( getResources().getString( R.string.blackberry_connection_hint ) );
                }
                hintView.setVisibility( View.VISIBLE );
            }
        }
        checkBatteryLevel();
        if ( getResources().getBoolean( R.bool.show_wifi_warning ) )
        {
            showWifiWarning();
        }
        if ( wifiDirectEnabled )
        {
            // Passes this activity, which implements WifiDirectStatus, along with the hotspot
            // manager and logger.
            wifiDirect = new AutomaticWifiDirect( this, mHotSpotManager, mLog );
        }
        // Assigned directly, so unlike setP2pId this is not forwarded to the transfer service.
        p2pId = "";
        IntentFilter mIntentFilter = new IntentFilter(
                "com.minonia.p2p.ACTION_BACKWARD_COMPATIBILITY_SCANNING" );
        if ( scanReceiver == null )
        {
            // On each compatibility-scanning broadcast, the dialog is dismissed only once
            // extraction progress has reached 100.
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive( Context context, Intent intent )
                {
                    if ( mMobileContentTransfer.getExtractionProgress() == 100 )
                    {
                        dismissProgressDialog();
                    }
                }
            };
            // getInstance is called with this context before the static register call, and its
            // return value is not used.
            MCTBroadcastManager.getInstance( this );
            MCTBroadcastManager.registerReceiver( scanReceiver, mIntentFilter );
        }

    }

    @Override
    protected void onPause()
    {
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: onPause()" );
        super.onPause();
        if ( wifiDirectEnabled )
        {
            wifiDirect.pause();
        }
        isPaused = true;

    }

    @Override
    protected void onResume()
    {
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: onResume()" );
        super.onResume();
        if ( wifiDirectEnabled )
        {
            wifiDirect.resume();
        }

        // Set Instrumentation page name
        trackScreen( "QRCodeGeneratorScreen" );
        recordLinkType( "qr" );
        // A hotspot link type is recorded in addition to qr when the access point is on.
        if ( mWifiStatusProvider.isWifiApOn() )
        {
            recordLinkType( "HOTSPOT-S" );
        }

        applyWifiDataCollection();

        String currentIp = mMobileContentTransferUtils.getIpAddress();

        TextView ipTextView = (TextView) findViewById( R.id.ip_address_text );
        if ( ipTextView != null )
        {
            if ( ( currentIp != null ) && !( currentIp.equals( ipTextView.getText() ) ) )
            {
                generateQr();
            }
        }

        // Runs on every resume, whether or not the QR was regenerated.
        checkFileShare();
    }

    @Override
    protected final void onBeforeStart()
    {
        // The help dialog appears here only in help-icon mode; inline-link mode opens it on tap
        // instead.
        if ( useMovementMethod )
        {
            String lineBreak = getString( R.string.line_break );
            showInfoDialog( getString( R.string.qr_code_help_title ),
                    getString( R.string.qr_code_help_message, lineBreak, lineBreak ) );
        }
    }

    @Override
    protected void onStart()
    {
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: onStart()" );
        super.onStart();
        // Paired with removeListener in onStop; started tracks the same window for isListening.
        mConnectivityState.addListener( this );

        started = true;
        // Shows the error at start only when Wi-Fi Direct is on and requires a Wi-Fi connection
        // that is missing; otherwise the state is just logged.
        if ( wifiDirectEnabled && AutomaticWifiDirect.requiresWifiConnection() && !mWifiStatusProvider.isWifiConnected() )
        {
            showConnectionError();

        }
        else
        {
            mLog.info(
                    "MCT_QRCodeSource",
                    "P2P-FLOW-SOURCE: isWifiDirectEnabled=%b, wifiConnected=%b",
                    wifiDirectEnabled, mWifiStatusProvider.isWifiConnected() );
        }
    }

    @Override
    public void onBackPressed()
    {
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: onBackPressed()" );
        int extactionPercent = mMobileContentTransfer.getExtractionProgress();
        // Back is swallowed while a QR is generating or extraction is below 100; for example, at
        // 40 percent it only logs, and only at 100 with no generation running does it leave and
        // broadcast event 16.
        if ( ( generatingQr ) || ( extactionPercent < 100 ) )
        {
            mLog.debug( "MCT_QRCodeSource", "onBackPressed(): isGeneratingQR=%b, extactionPercent=%d",
                    generatingQr, extactionPercent );
        }
        else
        {
            super.onBackPressed();
            MctUpdateBroadcast.buildAndSendEvent( getApplicationContext(),
                    16, null, null, "User clicked back" );
        }
    }

    @Override
    protected void onStop()
    {
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: onStop()" );
        // Cleared before the listener is removed so isListening reports false from here on.
        started = false;
        mConnectivityState.removeListener( this );
        super.onStop();
    }

    @Override
    public void onClick( View v )
    {
        if ( v.getId() == R.id.manual_entry_button )
        {
            mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: Pairing by manual entry" );
            Intent serverIpAndPortDisplay = new Intent( this, ServerIpAndPortDisplayActivity.class );
            // SSID and passphrase extras are added only in Wi-Fi Direct mode with transferMethod
            // WIFI_DIRECT and both values non-empty; otherwise the manual-entry screen opens
            // without them.
            if ( wifiDirectEnabled )
            {
                if ( transferMethod == AutomaticWifiDirect.TransferMethods.WIFI_DIRECT )
                {
                    if ( !TextUtils.isEmpty( wifiDirect.getNetworkName() )
                            && !TextUtils.isEmpty( wifiDirect.getPassphrase() ) )
                    {
                        serverIpAndPortDisplay.putExtra( "ssid", wifiDirect.getNetworkName() );
                        serverIpAndPortDisplay.putExtra( "passphrase", wifiDirect.getPassphrase() );
                    }
                }
            }
            startActivity( serverIpAndPortDisplay );
        }
        else if ( v.getId() == R.id.wifi_options_button )
        {
            startActivityAndFinish( MctWiFiOptionsActivity.class );
        }
    }

    /**
     * Empty hook for subclasses; the handler calls it on the main thread after each 123 message.
     */
    protected void onQrCodeShown()
    {
    }

    private Bitmap invertBitmap( Bitmap src )
    {
        // Falls back to returning src itself if creating or drawing the copy throws.
        Bitmap invertedQR = src;
        try
        {
            // Each row negates one colour channel and adds alpha plus an offset of 1 on the 0–255
            // scale; for an opaque pixel, red 0 becomes 0+255+1, clamped to 255, and red 255
            // becomes 1, so dark and light swap while alpha is kept.
            float[] colorMatrix_Negative =
                    {
                            -1.0f, 0, 0, 1.0f, 1.0f,
                            0, -1.0f, 0, 1.0f, 1.0f,
                            0, 0, -1.0f, 1.0f, 1.0f,
                            0, 0, 0, 1.0f, 0 };
            ColorMatrixColorFilter ColorFilter_Negative = new ColorMatrixColorFilter(
                    new ColorMatrix( colorMatrix_Negative ) );

            Bitmap result = Bitmap.createBitmap( src.getWidth(), src.getHeight(),
                    Bitmap.Config.ARGB_8888 );

            Canvas canvasResult = new Canvas( result );

            Paint paint = new Paint();
            paint.setColorFilter( ColorFilter_Negative );
            canvasResult.drawBitmap( src, 0.0f, 0.0f, paint );
            invertedQR = result;
        }
        catch ( Exception ex )
        {
            mLog.info( "MCT_QRCodeSource", "Exception while inverting image : " + ex.getMessage() );
        }
        return invertedQR;
    }

    @Override
    public final void onWifiDirectEnabledChanged( boolean enabled )
    {
        // Only the disabled transition raises an error; enabling does nothing here.
        if ( !enabled )
        {
            showConnectionError();
        }
    }

    @Override
    public final void onGroupInfoAvailable( WifiP2pGroup group )
    {
        if ( group != null )
        {
            // Written directly, which skips setP2pSsid and its log; any non-null group triggers
            // generateQr.
            p2pSsid = group.getNetworkName();
            generateQr();
        }
        else
        {
            mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: Failed to get Group info ");
            // The address is blanked and the error shown only when no QR has been produced and
            // none is in progress, so an existing code stays on screen.
            if ( ( qrBitmap == null ) && ( !generatingQr ) )
            {
                TextView ipTextView = (TextView) findViewById( R.id.ip_address_text );
                ipTextView.setText( "" );
                showConnectionError();
            }
        }
    }

    private String getNonWifiDirectIpAddress()
    {
        // Walks every interface and address in enumeration order and returns the first
        // non-loopback IPv4 address that does not contain the "192.168.49." prefix; returns an
        // empty string when none matches or enumeration throws.
        String ip;
        try
        {

            for ( NetworkInterface networkInterface : Collections
                    .list( NetworkInterface.getNetworkInterfaces() ) )
            {
                for ( InetAddress inetAddress : Collections.list( networkInterface
                        .getInetAddresses() ) )
                {
                    if ( !inetAddress.isLoopbackAddress() )
                    {
                        // Upper-casing changes only hex letters, so IPv4 text passes through
                        // unchanged.
                        ip = inetAddress.getHostAddress().toUpperCase();
                        if ( InetAddressUtils.isIPv4Address( ip ) && !ip.contains( "192.168.49." ) )
                        {
                            mLog.info( "MCT_QRCodeSource",
                                    "The Non Wifi Direct IP Address for P2p is %s", ip );
                            return ip;
                        }
                    }
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return "";
    }

    private void updateHintText( TextView hintView )
    {
        CharSequence hintText;
        // Does nothing when the view is null or show_wifi_connection_hint is false; otherwise
        // branches are checked in order: location off, Wi-Fi not connected, connected to a regular
        // network, and otherwise hotspot.
        if ( hintView != null )
        {
            if ( getResources().getBoolean( R.bool.show_wifi_connection_hint ) )
            {
                String deviceName = getWifiSsid();
                TextView linkTextView = (TextView) findViewById( R.id.connection_hint_link );

                hintView.setTextColor( getResources().getColor( R.color.hint_text ));
                linkTextView.setText( R.string.wifi_hint_link_text );

                // Location being off takes precedence over every Wi-Fi state; the link text gets a
                // clickable span between the ** markers that opens the location warning.
                if ( !isLocationEnabled() )
                {
                    hintText = getResources().getString( R.string.location_disabled_hint );
                    hintView.setTextColor( getResources().getColor( R.color.hint_warning_text ) );
                    hintView.setText( hintText );

                    final int underlineColor = getResources().getColor( R.color.hint_link_text );
                    ClickableSpan clickableSpan = new ClickableSpan()
                    {
                        @Override
                        public void onClick( View widget )
                        {
                            showLocationWarning();
                        }

                        @Override
                        public void updateDrawState( TextPaint ds )
                        {
                            super.updateDrawState( ds );
                            ds.setUnderlineText( true );
                            ds.setColor( underlineColor );
                        }
                    };

                    CharSequence instructions = SpanTokensHelper.applySpansBetweenTokens(
                            getString( R.string.location_enable_link ), "**", clickableSpan );

                    linkTextView.setText( instructions );
                    // LinkMovementMethod is what lets the ClickableSpan receive taps.
                    linkTextView.setMovementMethod( LinkMovementMethod.getInstance() );

                }
                else if ( !mWifiStatusProvider.isWifiConnected() )
                {
                    hintText = SpanTokensHelper.applySpansBetweenTokens( getString( R.string.wifi_not_connected_hint ), "##" );
                }
                else if ( !mWifiStatusProvider.isWifiApOn() && !"Device Hotspot".contentEquals( deviceName ) )
                {
                    hintText = SpanTokensHelper.applySpansBetweenTokens(
                            String.format( getString( R.string.wifi_connected_hint ), truncate( deviceName ) ), "##" );
                }
                else
                {
                    hintText = SpanTokensHelper.applySpansBetweenTokens(
                            String.format( getString( R.string.hotspot_connected_hint), truncate( deviceName ) ), "##" );

                    // The link is hidden only in the hotspot case; other branches keep
                    // wifi_hint_link_text or the location link.
                    if ( linkTextView != null )
                    {
                        linkTextView.setVisibility( View.INVISIBLE );
                    }

                }
                // Sets the text in every branch, including the location branch that already set
                // it.
                hintView.setText( hintText );
                hintView.setFocusableInTouchMode( true );
            }

        }
    }

    /**
     * Reentry is blocked by generatingQr, which is reset when the worker thread finishes, normally
     * or with an exception, or when prepareTransfer fails.
     */
    private void generateQr()
    {
        String ipAddress;
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: generateQR(): isGeneratingQR=%b", generatingQr );

        if ( generatingQr )
        {
            return;
        }

        // A busy Wi-Fi Direct helper also skips generation, leaving generatingQr false so a later
        // trigger can run.
        if ( wifiDirectEnabled && wifiDirect.isBusy() )
        {
            return;
        }

        // Set before any slow work so triggers from other callbacks return early.
        generatingQr = true;
        String ssid = getWifiSsid();

        // Address fallback runs in order: the IP for the connected SSID, then the first suitable
        // interface address, then the utility's address, each tried only if the previous one is
        // empty.
        ipAddress = mWifiStatusProvider.getWifiConnectedIpAddress( ssid );
        if ( TextUtils.isEmpty( ipAddress ) )
        {
            ipAddress = getNonWifiDirectIpAddress();
            if ( TextUtils.isEmpty( ipAddress ) )
            {
                ipAddress = mMobileContentTransferUtils.getIpAddress();
            }
        }
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: ip_address1=%s, mServiceInterface=%s", ipAddress,
                transferService );
        int port;

        try
        {

            // Any exception in this block, including one from the service calls, resets the flag
            // and posts 123 so the handler still dismisses the dialog and shows whatever qrBitmap
            // holds.
            port = launcherWrapper.getServerPort();
            transferService.prepareTransfer( "p2p", "", 0, getResources().getBoolean( R.bool.p2p_transfer_flag ) );
            // The timeout resource is in seconds and is converted to milliseconds, so 30 becomes
            // 30000.
            transferService.setConnectionTimeout( TimeUnit.SECONDS.toMillis( getResources().getInteger(
                    R.integer.transfer_timeout_seconds ) ) );
            String extra = getString( R.string.qr_connection_type );
            mDataCollectionWrapper.getCollection().getNetworking().putString( "link_type", extra );
            mDataCollectionWrapper.getCollection().setOrigin( "source" );
            // A fresh random session id is attached on every generation.
            mDataCollectionWrapper.getCollection().setSessionId( UUID.randomUUID().toString() );
            setSessionType( FileShareContent.getInstance().isFileShareMode() );
            // Serialised only after link type, origin, session id and session type are set, so the
            // service receives all of them.
            transferService.setDataCollection( mDataCollectionWrapper.getCollection().toJson().toString() );
        }
        catch ( Exception e )
        {
            mLog.debug( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: Error on prepareTransfer()", e );
            generatingQr = false;
            // QR code generated
            handler.sendEmptyMessage( 123 );
            return;
        }

        // update ip address
        final String address = ipAddress;
        TextView ipTextView = (TextView) findViewById( R.id.ip_address_text );
        // Address and port appear before the QR exists; onResume compares against this text.
        ipTextView.setText( ipAddress );
        ipTextView = (TextView) findViewById( R.id.port_text );
        ipTextView.setText( String.valueOf( port ) );

        // A new dialog is created only when none is showing, so repeated calls do not stack
        // dialogs.
        if ( null == progressDialog || !progressDialog.isShowing() )
        {
            mLog.debug( "MCT_QRCodeSource", "Generating QR Code Dialog." );
            progressDialog = new ProgressDialog( this );
            progressDialog.setMessage( getString( R.string.generating_qr_code ) );
            progressDialog.setIndeterminate( true );
            progressDialog.show();
        }
        // Thread to generate the qr code and deliver it to the handler
        new Thread( new Runnable() {
            @Override
            public void run() {
                String mToken;
                QRCode qr;
                try {
                    // builds a random key that is not used further
                    SecureRandom random = new SecureRandom();
                    String characterSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%<>?;:^&*()+=";
                    StringBuilder keyBuilder = new StringBuilder(16);
                    for (int nextIndex = 0; nextIndex < 16; nextIndex++) {
                        keyBuilder.append(characterSet.charAt(random.nextInt(characterSet.length())));
                    }
                    // The pairing code becomes the QR token and also starts the nearby session
                    // below.
                    mToken = launcherWrapper.getPairingCode();
                    String ssidPwd = "";
                    new Version(getCompatibilityVersion()).toString();

                    String connectedWifiSsid = getWifiSsid();
                    QRCode.Os os = isBlackBerryDevice() ? QRCode.Os.blackberry : QRCode.Os.android;


                    // With Wi-Fi Direct enabled but failed, a regular QR is built as in the branch
                    // below.
                    if (wifiDirectEnabled && !wifiDirect.hasFailed()) {
                            // Without group info, the QR uses the connected Wi-Fi SSID and an
                            // empty password, and transferMethod keeps its previous value.
                            if (wifiDirect.getGroupInfo() != null) {
                                ssidPwd = wifiDirect.getPassphrase();
                                connectedWifiSsid = wifiDirect.getNetworkName();
                                transferMethod = AutomaticWifiDirect.TransferMethods.WIFI_DIRECT;
                            }
                            qr = new QRCode(os, address, port, connectedWifiSsid, ssidPwd, mToken);

                            // The service gets the QR extra before encoding, so it is set even if
                            // the bitmap comes out null.
                            transferService.setExtra(qr.getExtra());
                            mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: Starting server at %s:%d", address, port );
                            if ( isDevBuild() )
                            {
                                mLog.debug( "MCT_QRCodeSource", "Source QR CODE : %s", qr.toString() );
                            }

                            // Round-trips the QR text through the parsing constructor; the parsed
                            // address is checked below when encoding fails.
                            QRCode parsed = new QRCode( qr.toString() );

                            qrBitmap = QRGenerator.encode( qr.toString(), 350, 350 );

                            if ( qrBitmap != null )
                            {
                                recordTransferMethod( );
                            }
                            // generateQr is called again only when encoding failed and the parsed
                            // code has no address, and then only if Wi-Fi Direct group info
                            // exists.
                            if ( ( qrBitmap == null )
                                    && TextUtils.isEmpty( parsed.getAddress() ) )
                            {
                                if ( wifiDirectEnabled )
                                {
                                    if ( wifiDirect.getGroupInfo() != null )
                                    {
                                        generateQr();
                                    }
                                }
                                else
                                {
                                    mLog.debug( "MCT_QRCodeSource", "no wifi direct and QR code has no SSID" );
                                }
                            }
                    }
                    else
                    {
                        mLog.info( "MCT_QRCodeSource",
                                "P2P-FLOW-SOURCE: no upfront wifi direct, create regular QR" );
                        // Regular QR carries the connected SSID with an empty password, and
                        // transferMethod is left unchanged.
                        qr = new QRCode( os, address, port, connectedWifiSsid, "", mToken );
                        transferService.setExtra(qr.getExtra());

                        if (isDevBuild()) {
                            mLog.debug("MCT_QRCodeSource", "Source QR CODE : %s", qr.toString());
                        }
                        QRCode parsed = new QRCode(qr.toString());
                        qrBitmap = QRGenerator.encode(qr.toString(), 350, 350);
                        if (qrBitmap != null) {
                            recordTransferMethod( );
                        }
                        if ((qrBitmap == null) && (TextUtils.isEmpty(parsed.getAddress()))) {
                            if (wifiDirectEnabled) {
                                if (wifiDirect.getGroupInfo() != null) {
                                    generateQr();
                                }
                            } else {
                                mLog.debug("MCT_QRCodeSource", "no wifi direct and QR code has no SSID");
                            }
                        }
                    }
                    // Nearby settings mirror the QR contents: token, address, port and the SSID
                    // actually encoded, plus the app session id and the source role.
                    Mct.getInstance().startNearby( mToken );
                    Mct.getInstance().setNearbyIpAddress( address );
                    Mct.getInstance().setNearbyPort( port );
                    Mct.getInstance().setNearbySsid( connectedWifiSsid );
                    Mct.getInstance().setNearbyState( false );
                    Mct.getInstance().setNearbySessionId( DataCollectorHandler.getAppSessionId() );
                    Mct.getInstance().setNearbyConnected( true );
                    Mct.getInstance().setNearbyTransferType( "source" );
                } catch (RemoteException e) {
                    // RemoteException and other exceptions are handled the same way: the flag is
                    // reset, 123 is posted and the nearby setup is skipped.
                    e.printStackTrace();
                    generatingQr = false;
                    handler.sendEmptyMessage(123);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    generatingQr = false;
                    handler.sendEmptyMessage(123);
                    return;
                }
                // Reached only on success; the catch blocks reset generatingQr and notify the
                // handler themselves before returning.
                generatingQr = false;

                // QR code generated
                boolean isQrGeneratedMessageSent = handler.sendEmptyMessage(123);
                // sendEmptyMessage returns false when the message cannot be queued; the result is
                // only logged.
                mLog.debug("MCT_QRCodeSource", "isGeneratingQR=%b, QR_GENERATED sent=%b", generatingQr,
                        isQrGeneratedMessageSent);
            }
        } ).start();
    }

    /**
     * These synchronized accessors share this object's lock with showConnectionError.
     */
    private synchronized boolean isResultPending()
    {
        return resultPending;
    }

    private synchronized void clearResultPending( boolean resultPending )
    {
        // Sets resultPending to false whatever argument is passed.
        this.resultPending = false;
    }

    private synchronized void showConnectionError()
    {
        // The prompt is allowed when Wi-Fi Direct is off, or on and requiring a Wi-Fi connection,
        // and is suppressed while a result is pending; Wi-Fi Direct on without that requirement
        // never shows the toast.
        boolean allowPrompt = !wifiDirectEnabled || AutomaticWifiDirect.requiresWifiConnection();
        if ( allowPrompt && !isResultPending() )
        {
            Toast.makeText( this, R.string.wifi_connection_error, Toast.LENGTH_SHORT ).show();

            MctUpdateBroadcast.buildAndSendEvent( getApplicationContext(), 8, null, null, null );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            // result of the wifi settings request
            case 21253:
                // Both cancel and OK lead to the Wi-Fi options screen and finish this one; other
                // result codes do nothing here.
                if ( ( resultCode == Activity.RESULT_CANCELED ) || ( resultCode == Activity.RESULT_OK ) )
                {
                    startActivityAndFinish( MctWiFiOptionsActivity.class );
                }
                break;
            default:
                super.onActivityResult( requestCode, resultCode, data );
                break;
        }
        // Runs for every request code, after the switch.
        clearResultPending( false );
    }

    @Override
    public final boolean isListening()
    {
        return started;
    }

    @Override
    public final void onDisconnected()
    {
        mLog.debug( "MCT_QRCodeSource", "onDisconnected(): isWifiDirectEnabled=%b", wifiDirectEnabled );
        // The error appears only in Wi-Fi Direct mode that needs Wi-Fi; the hint is refreshed in
        // all cases.
        if ( wifiDirectEnabled && AutomaticWifiDirect.requiresWifiConnection() )
        {
            showConnectionError();
        }
        updateHintText( ( (TextView) findViewById( R.id.connection_hint ) ) );
    }

    @Override
    public final void onConnected( int activeNetworkType )
    {
        mLog.info( "MCT_QRCodeSource", "P2P-FLOW-SOURCE: onConnected(activeNetworkType)=%d",
                activeNetworkType );
        // A network type of -1 skips regeneration; any other type calls generateQr, which returns
        // early if a generation is already running.
        if ( activeNetworkType != -1 )
        {
            generateQr( );
        }
        updateHintText( ( (TextView) findViewById( R.id.connection_hint ) ) );
    }

    @Override
    protected final void onTransferReady()
    {
        // Service readiness is another generation trigger; duplicate triggers are absorbed by the
        // generatingQr check.
        generateQr();
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the receiver from onCreate before the base teardown, and nulling it lets a
        // later registration check pass.
        if ( scanReceiver != null )
        {
            MCTBroadcastManager.getInstance( this );
            MCTBroadcastManager.unregisterReceiver( scanReceiver );
            scanReceiver = null;
        }
        super.onDestroy();
    }
}

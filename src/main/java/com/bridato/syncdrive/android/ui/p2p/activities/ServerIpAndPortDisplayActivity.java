/*
 * Shows the details a peer needs to connect to this device manually for a content transfer. When
 * the launching intent carries both "ssid" and "passphrase" extras, onCreate relabels the headers
 * and shows those values. Otherwise onTransferReady fills the same views with the device IP
 * address, a network name and the transfer server port. onCreate calls onTransferReady itself once
 * the layout is set, and onTransferReady checks the same extras, so only one of the two fillings
 * applies to a given intent.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

import javax.inject.Inject;

public class ServerIpAndPortDisplayActivity extends ContentTransferBaseActivity {
    @Inject
    protected WifiHotSpotManager mHotSpotManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.V);
        int layoutId = R.layout.v;
        setContentView(layoutId);
        Intent inIntent = getIntent();
  
        // Both extras must be present. With only one of them, the screen falls through to the
        // network-details path in onTransferReady.
        if(inIntent.hasExtra("ssid") && inIntent.hasExtra("passphrase"))
        {
            String ssid = inIntent.getStringExtra("ssid");
            String passphrase = inIntent.getStringExtra("passphrase");
            TextView TV = null;
            TV = (TextView) findViewById(R.id.bE);
            TextView oldHeader = (TextView) findViewById(R.id.aq);
            final TextView IPheader = (TextView) findViewById(R.id.bd);
            final TextView IPvalue = (TextView) findViewById(R.id.ap);
            TextView port = (TextView) findViewById(R.id.be);
            TextView SSIDvalue = (TextView) findViewById(R.id.bZ);
            
            TV.setText(getString(R.string.gA));
            oldHeader.setText(getString(R.string.gC));
            IPheader.setText(getString(R.string.gB));
            
            SSIDvalue.setText(ssid);
            IPvalue.setText(ssid);
            port.setText(passphrase);    
        }
        // Runs the fill once right away. It returns without changing anything when the extras
        // handled above are present.
        onTransferReady();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The link type is recorded on every resume, not only on first creation.
        recordLinkType("manual");
    }

    @Override
    protected final void onTransferReady() {
        Intent inIntent = getIntent();
        if(!inIntent.hasExtra("ssid") || !inIntent.hasExtra("passphrase"))
        {
            TextView wifiName = null;
            TextView port = null;
            TextView IPTV=null;
            wifiName = (TextView) findViewById(R.id.ap);
            port = (TextView) findViewById(R.id.be);
            IPTV = (TextView) findViewById(R.id.bZ);
            // Shown when the transfer service cannot report its port
            int portNumber = 9999;
            String ssid = mMobileContentTransferUtils.getConnectedSsid(this);
            String ip = mMobileContentTransferUtils.getIpAddress();
           
            // An active hotspot with a configuration takes priority, and its SSID replaces the
            // name of the network the device is connected to.
            if (mHotSpotManager.isApEnabled() && mHotSpotManager.getApConfiguration() != null) {
                ssid = mHotSpotManager.getApConfiguration().SSID;
            }
            // If the service is null or the remote call throws, the default 9999 stays. The port
            // view therefore always receives a number.
            if (transferService != null) {
                try {
                    portNumber = transferService.getServerPort();
                } catch (RemoteException e) {
                    mLog.e("MCT_ManualEntrySource", "ERROR getServerPort()", e, new Object[0]);
                }
            }
            wifiName.setText(ip);
            port.setText(String.valueOf(portNumber));
            IPTV.setText(ssid);
        }
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_ManualEntrySource";
    }

}

package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTOTGDeviceStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTRealGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch and splash, USB-attach launch, data-collection consent. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Before
    public void bindTransferService() {
        Screens.bindTransferService();
    }

    @After
    public void unbindTransferService() {
        Screens.unbindTransferService();
    }

    @After
    public void forgetDevice() {
        SyncDriveApplication.usbDevice = null;
    }

    @Test
    public void theLauncherMarksAProperStartAndOpensTheRealSplash() {
        MCTGenericSplashStartupActivity launcher =
                Robolectric.buildActivity(MCTGenericSplashStartupActivity.class).setup().get();

        assertEquals(1, launcher.getSharedPreferences("PROPER_START_ACTIVITY", Context.MODE_PRIVATE)
                .getInt("START_LOCATION", 0));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MCTRealGenericSplashStartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // the real splash takes the proper-start flag and resets it for the next start
        MCTRealGenericSplashStartupActivity splash =
                Robolectric.buildActivity(MCTRealGenericSplashStartupActivity.class, next).create().get();
        assertEquals(0, splash.getSharedPreferences("PROPER_START_ACTIVITY", Context.MODE_PRIVATE)
                .getInt("START_LOCATION", 1));
    }

    @Test
    public void theLauncherStartsTheRealSplashAfterAScreenSavedItsState() {
        // a screen that goes to the background leaves its name for the next start
        Robolectric.buildActivity(MCTUserConsentActivity.class).setup().saveInstanceState(new Bundle());

        MCTGenericSplashStartupActivity launcher =
                Robolectric.buildActivity(MCTGenericSplashStartupActivity.class).setup().get();

        assertEquals(MCTRealGenericSplashStartupActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAttachedUsbDeviceIsKeptAndTheSplashStarts() {
        UsbDevice phone = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x4ee1, 0, 0, 0,
                "Maker", "Phone", "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, phone);

        MCTOTGDeviceStartupActivity screen =
                Robolectric.buildActivity(MCTOTGDeviceStartupActivity.class, attached).setup().get();

        assertSame(phone, SyncDriveApplication.usbDevice);
        assertEquals(MCTGenericSplashStartupActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void consentIsStoredAndTheLandingPageFollows() {
        MCTUserConsentActivity consent = Robolectric.buildActivity(MCTUserConsentActivity.class).setup().get();

        Button allow = (Button) consent.findViewById(R.id.allow_button);
        assertNotNull(allow);
        allow.performClick();

        assertTrue(consent.isDcUserConsent());
        assertEquals(MobileContentTransferIntro.class.getName(),
                shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declinedConsentIsStoredAsNo() {
        MCTUserConsentActivity consent = Robolectric.buildActivity(MCTUserConsentActivity.class).setup().get();

        consent.findViewById(R.id.decline_button).performClick();

        assertEquals("no", RuntimeEnvironment.getApplication()
                .getSharedPreferences("GeneralPref", Context.MODE_PRIVATE).getString("dc_user_consent_allowed", null));
        assertEquals(MobileContentTransferIntro.class.getName(),
                shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
    }
}

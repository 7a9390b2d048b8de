package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity;
import com.bridato.syncdrive.appserver.AppServer;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The screens on a phone of 360 by 740 dp, drawn as a phone draws them: from the start, each screen
 * on the way shows its controls and texts with a size, on the screen and readable, and each control
 * on the way is touched where it shows and takes the touch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class SmallPhoneTest {

    private final AppServer appServer = new AppServer();
    private TransferServiceRemoteInterface sender;

    @Before
    public void startTheAppServer() throws Exception {
        appServer.start();
    }

    @After
    public void stopTheLauncher() throws Exception {
        if (sender != null) {
            sender.stopServer();
        }
        Screens.stopTheLauncher();
        appServer.stop();
    }

    @Test
    public void walkFromTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.chargedOnWifi();
        Screens.grantManifestPermissions();
        shadowOf(app).grantPermissions(PermissionConstant.RECEIVE_PERMISSIONS);
        Screens.bindTransferServiceOnBind();
        Activity screen = Robolectric.buildActivity(MCTGenericSplashStartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        while (!(screen instanceof MobileContentTransferIntro)) {
            Screens.waitForServices(screen);
            Screens.assertUsable(screen);
            if (screen instanceof MCTUserConsentActivity) {
                Screens.touch(screen.findViewById(R.id.allow_button));
                Screens.idle(2000);
            }
            screen = Screens.next(screen);
        }
        Activity landing = screen;
        Screens.assertUsable(landing);

        Screens.touch(landing.findViewById(R.id.about_text));
        Screens.assertUsable(Screens.next(landing), MctAboutActivity.class);

        // the receiving phone asks for its number first
        Screens.touch(landing.findViewById(R.id.pair_wireless_devices_button));
        Activity number = Screens.next(landing);
        Screens.assertUsable(number, MctMdnEntryActivity.class);
        ((EditText) number.findViewById(R.id.mdn_input)).setText("(555) 555-0100");
        Screens.touch(number.findViewById(R.id.continue_button));
        assertTrue(number.isFinishing());

        // the sending phone shows its code, and its address to type by hand
        Screens.touch(landing.findViewById(R.id.start_backup_button));
        Activity code = Screens.next(landing);
        sender = LauncherIntentService.getTransferServiceRemoteInterface();
        Screens.assertUsable(code, QRCodeGenerator.class);
        Screens.touch(code.findViewById(R.id.manual_entry_button));
        Screens.assertUsable(Screens.next(code), ServerIpAndPortDisplayActivity.class);
    }
}

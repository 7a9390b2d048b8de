package com.vallevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;

import com.minonia.syncdrive.android.nab.vox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The core service started as DeviceServiceApi starts it builds the components that
 * service_factory names and says so through the result receiver and its root binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceServiceTest {

    @Test
    public void rootStartBuildsTheConfiguredComponents() throws Exception {
        final List<Integer> codes = new ArrayList<Integer>();
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        };
        Intent start = new Intent()
                .setAction(RuntimeEnvironment.getApplication().getPackageName() + DeviceServiceApi.SERVICE_NAME)
                .putExtra(DeviceServiceApi.PARAM_SERVICE_FACTORY_RES_ID, R.xml.service_factory)
                .putExtra(DeviceServiceApi.PARAM_ACCOUNT_RES_ID, R.xml.contact_account_config)
                .putExtra(DeviceServiceApi.PARAM_SERVICE_NAME, DeviceServiceApi.ROOT_SERVICE_NAME)
                .putExtra(DeviceServiceApi.PARAM_RESULT_RECEIVER, receiver);
        ServiceController<DeviceService> controller = Robolectric.buildService(DeviceService.class, start).create().startCommand(0, 1);

        // The command that creates the components is answered with started, later ones with already started.
        controller.withIntent(start).startCommand(0, 2);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(codes), 2, codes.size());
        assertEquals(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_STARTED, (int) codes.get(0));
        assertEquals(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_ALREADY_STARTED, (int) codes.get(1));

        IBinder binder = controller.get().onBind(new Intent().putExtra(DeviceServiceApi.PARAM_SERVICE_NAME, DeviceServiceApi.ROOT_SERVICE_NAME));
        List<?> apiClasses = IDeviceService.Stub.asInterface(binder).getDeviceList();
        assertTrue(String.valueOf(apiClasses), apiClasses.contains("com.vallevel.api.userdirectory.impl.DefaultUserDirectory"));
        assertTrue(String.valueOf(apiClasses), apiClasses.contains("com.vallevel.api.remotecontacts.impl.DefaultRemoteAccess"));
        controller.destroy();
    }
}

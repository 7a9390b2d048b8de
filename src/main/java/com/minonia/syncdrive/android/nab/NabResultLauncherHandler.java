/*
 * Runs on the launcher's Looper thread and delivers each NabResult carried by an EVENT_CALL_RESULT
 * message.
 */
package com.minonia.syncdrive.android.nab;

import android.os.Handler;
import android.os.Message;

class NabResultLauncherHandler extends Handler {

    final NabResultLauncher launcher;

    public static final int EVENT_CALL_RESULT = 1;

    NabResultLauncherHandler(NabResultLauncher launcher) {
        super();
        this.launcher = launcher;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {



        case EVENT_CALL_RESULT: {
            // Any other message type, or an object that is not a NabResult, is ignored without
            // error.
            if (msg.obj != null && msg.obj instanceof NabResult)
                ((NabResult) msg.obj).deliver();
            break;
        }
        default:
            break;
        }
    }

}

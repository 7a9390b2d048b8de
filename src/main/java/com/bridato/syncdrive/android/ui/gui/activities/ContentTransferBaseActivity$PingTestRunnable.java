/*
 * Measures link speed to the peer. It pings once per entry in pingSizes, adds each timing to the
 * shared static wireStatistic, and then reports the resulting bytes-per-second figure to the
 * activity.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class ContentTransferBaseActivity$PingTestRunnable implements Runnable {
    final ContentTransferBaseActivity activity;
    final int[] pingSizes;

    ContentTransferBaseActivity$PingTestRunnable(ContentTransferBaseActivity contentTransferBaseActivity, int[] iArr) {
        this.activity = contentTransferBaseActivity;
        this.pingSizes = iArr;
    }

    @Override
    public void run() {
        int[] iArr = this.pingSizes;
        int length = iArr.length;
        int i = 0;
        while (i < length) {
            int s = iArr[i];
            long t = System.currentTimeMillis();
            if (this.activity.pingPeer(s)) {
                // Adds elapsed milliseconds and payload size. For example, a 4096-byte ping that
                // returns after 20 ms adds (20, 4096).
                ContentTransferBaseActivity.wireStatistic.add(System.currentTimeMillis() - t, (long) s);
                this.activity.mLog.info(ContentTransferBaseActivity.LOG_TAG, "successful ping: size=%d, speed=%d (bytes/sec)", Integer.valueOf(s), Long.valueOf(ContentTransferBaseActivity.wireStatistic.getBytesPerSecond()));
            } else {
                // a failed ping counts as one byte in one millisecond
                ContentTransferBaseActivity.wireStatistic.add(1L, 1L);
            }
            i++;
        }
        // Runs once after every size has been tried. With an empty array nothing is added and the
        // report still sends wireStatistic's existing figure, which accumulates across runs
        // because it is static.
        this.activity.reportServiceSpeed(ContentTransferBaseActivity.wireStatistic.getBytesPerSecond());
    }
}

package com.minonia.mct.android.ui.launcher;

/**
 * Task that opens the content transfer connection; the callback receives this task to reach the
 * root.
 */
class HeadlessMCTHelperRoot$1
implements Runnable {
    final HeadlessMCTHelperRoot root;

    HeadlessMCTHelperRoot$1(HeadlessMCTHelperRoot root) {
        this.root = root;
    }

    @Override
    public void run() {
        this.root.contentTransfer.connect(this.root.context, new HeadlessMCTHelperRoot$1$1(this));
    }
}

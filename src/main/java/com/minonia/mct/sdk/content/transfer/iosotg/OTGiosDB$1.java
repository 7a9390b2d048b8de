/*
 * Runs parseMediaPhoto on the given OTGiosDB between entry and exit log lines, then clears its
 * mediaExtractionRunning flag. The flag is cleared only if the parse returns without throwing.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

class OTGiosDB$1 implements Runnable {
    final OTGiosDB db;

    OTGiosDB$1(OTGiosDB db) {
        this.db = db;
    }

    @Override
    public void run() {
        OTGiosDB.access$2800(this.db).debug("MCTSDK-OTG-OTGiosDB", "CONTENT-SCAN: Enter Media Extraction Thread");
        this.db.parseMediaPhoto();
        OTGiosDB.access$2800(this.db).debug("MCTSDK-OTG-OTGiosDB", "CONTENT-SCAN: Exit Media Extraction Thread");
        this.db.mediaExtractionRunning = false;
    }
}

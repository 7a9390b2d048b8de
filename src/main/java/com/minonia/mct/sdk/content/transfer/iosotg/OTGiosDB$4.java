/*
 * Runs extractCallLogs on the given OTGiosDB between entry and exit log lines, then clears its
 * callsExtractionRunning flag. The flag is cleared only if extraction returns without throwing.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

class OTGiosDB$4 implements Runnable {
    final OTGiosDB db;

    OTGiosDB$4(OTGiosDB db) {
        this.db = db;
    }

    @Override
    public void run() {
        OTGiosDB.access$2800(this.db).debug("MCTSDK-OTG-OTGiosDB", "CONTENT-SCAN: Enter Calls Extraction Thread");
        this.db.extractCallLogs();
        OTGiosDB.access$2800(this.db).debug("MCTSDK-OTG-OTGiosDB", "CONTENT-SCAN: Exit Calls Extraction Thread");
        this.db.callsExtractionRunning = false;
    }
}

/*
 * Runs extractSmsMessages on the given OTGiosDB between entry and exit log lines, then clears its
 * messagesExtractionRunning flag. The flag is cleared only if extraction returns without throwing.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

class OTGiosDB$3 implements Runnable {
    final OTGiosDB db;

    OTGiosDB$3(OTGiosDB db) {
        this.db = db;
    }

    @Override
    public void run() {
        OTGiosDB.access$2800(this.db).debug("MCTSDK-OTG-OTGiosDB", "CONTENT-SCAN: Enter Messages Extraction Thread");
        this.db.extractSmsMessages();
        OTGiosDB.access$2800(this.db).debug("MCTSDK-OTG-OTGiosDB", "CONTENT-SCAN: Exit Messages Extraction Thread");
        this.db.messagesExtractionRunning = false;
    }
}

/*
 * Runs extractContactsVCard on the given OTGiosDB between entry and exit log lines, then clears
 * its contactExtractionRunning flag. The flag is cleared only if extraction returns without
 * throwing.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

class OTGiosDB$2 implements Runnable {
    final OTGiosDB db;

    OTGiosDB$2(OTGiosDB db) {
        this.db = db;
    }

    @Override
    public void run() {
        OTGiosDB.access$2800(this.db).debug("MCTSDK-OTG-OTGiosDB", "CONTENT-SCAN: Enter Contact Extraction Thread");


        this.db.extractContactsVCard();
        OTGiosDB.access$2800(this.db).debug("MCTSDK-OTG-OTGiosDB", "CONTENT-SCAN: Exit Contact Extraction Thread");
        this.db.contactExtractionRunning = false;
    }
}

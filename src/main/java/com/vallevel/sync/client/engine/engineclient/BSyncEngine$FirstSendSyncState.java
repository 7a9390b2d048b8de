/*
 * Records how far the first start-sync command has got: not sent, sent but not yet acknowledged,
 * or acknowledged.
 */
package com.vallevel.sync.client.engine.engineclient;

enum BSyncEngine$FirstSendSyncState {
   NOT_SENT,
   SENT_NOT_ACKNOWLEDGED,
   SENT_AND_ACKNOWLEDGED
}

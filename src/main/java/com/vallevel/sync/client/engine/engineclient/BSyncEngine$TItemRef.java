/*
 * Pairs a sent command id with its message id so that the command's status can be matched later.
 */
package com.vallevel.sync.client.engine.engineclient;

class BSyncEngine$TItemRef {
   public int cmdId;
   public int msgId;

   public BSyncEngine$TItemRef(int cmdId, int msgId) {
      this.cmdId = cmdId;
      this.msgId = msgId;
   }
}

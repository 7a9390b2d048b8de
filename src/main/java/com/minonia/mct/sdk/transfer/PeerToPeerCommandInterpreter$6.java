/*
 * Receives a DataCollection from the peer library and writes its JSON text to path, using the
 * platform default charset. It then stores a File for that path in files[0]. Every failure is
 * wrapped and sent to callback.onError.
 */
package com.minonia.mct.sdk.transfer;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager.RemoteStorageManagerException;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager.TransferCallback;
import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.datacollector.DataCollection;

import java.io.FileOutputStream;

class PeerToPeerCommandInterpreter$6 implements IGetDataCollectorCallback {
   String path;
   File[] files;
   TransferCallback callback;

   @Override
   public void onSuccess(final DataCollection dataCollection) {
      try {
         final FileOutputStream fileOutputStream = new FileOutputStream(path);
         fileOutputStream.write(dataCollection.toJson().toString().getBytes());
         fileOutputStream.flush();
         fileOutputStream.close();
         // files[0] is set only after the write and close succeed, so it stays unset when any step
         // above throws.
         files[0] = new File(path);
      }
      catch (final Exception exception) {
         callback.onError(new RemoteStorageManagerException(exception));
      }
   }

   @Override
   public void onError(final P2PException exception) {
      callback.onError(new RemoteStorageManagerException(exception));
   }

   @Override
   public void onComplete() {
      // Completion is always reported as an "Unauthorized" error, whether or not onSuccess ran
      // before it.
      callback.onError(new RemoteStorageManagerException("Unauthorized"));
   }
}

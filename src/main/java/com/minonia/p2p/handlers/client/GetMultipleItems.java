/*
 * Fetches a batch of items from a peer by running one GetItem request per item on separate
 * threads. The source of work is chosen in this order: a fixed item list gets one thread per item,
 * a shared stack is drained by a bounded set of workers, and otherwise threadCount workers pull
 * items from the callback. Every worker reads the callback through the synchronized getCallback
 * and shares the status and connection settings held by this handler.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetMultipleItemsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class GetMultipleItems extends CallbackRequestHandler {

  List<Item> items;
  int threadCount;
  /**
   * Shared among the stack workers; every pop is guarded by synchronizing on this stack.
   */
  Stack<Item> pendingItems;
  IGetMultipleItemsCallback callback;
  private Status status;

  final synchronized IGetMultipleItemsCallback getCallback() {
    return callback;
  }

  /**
   * Returns as soon as the threads are started, without waiting for any request to finish.
   */
  @Override
  protected final void sendRequest() {
    if (items != null) {
      for (final Item item : items) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            createGetItem(item).sendRequest();
          }
        }).start();
      }
    } else if (pendingItems != null) {
      startWorkersForStack();
    } else {
      startWorkersByCount();
    }
  }

  private void startWorkersByCount() {
    for (int i = 0; i < threadCount; i++) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          // nextItem is called without shared locking, so the callback must hand out items safely
          // across threads.
          // Every worker stops as soon as hasMore returns false; hasMore is asked before each
          // nextItem call, so the last item is fetched too.
          while (getCallback().hasMore()) {
            Item item = getCallback().nextItem();
            if (item == null)
              break;
            createGetItem(item).sendRequest();
          }
        }
      }).start();
    }
  }

  private void startWorkersForStack() {
    // The worker count is the smaller of threadCount and the stack size: 4 threads and 2 items
    // start 2 workers, and an empty stack starts none.
    int threads = threadCount > pendingItems.size() ? pendingItems.size() : threadCount;
    for (int i = 0; i < threads; i++) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          Item item;
          synchronized (pendingItems) {
            item = pendingItems.empty() ? null : pendingItems.pop();
          }
          while (item != null) {
            // An item that was already popped is dropped, not pushed back, once hasMore turns
            // false.
            if (!getCallback().hasMore())
              break;
            createGetItem(item).sendRequest();
            synchronized (pendingItems) {
              item = pendingItems.empty() ? null : pendingItems.pop();
            }
          }
        }
      }).start();
    }
  }

  /**
   * Each GetItem gets this handler's logger, configuration, peer, token, status, encryption and
   * timeout.
   */
  final GetItem createGetItem(final Item item) {
    return new GetItem(logger, configuration, peer, token, status, encryption, timeout, item, new IGetItemCallback() {
      @Override
      public final void onItem(InputStream is, Map<String, List<String>> headers) {
        getCallback();
      }

      @Override
      public final void onError(P2PException e) {
        getCallback();
      }

      @Override
      public final void onComplete() {
        getCallback();
      }
    });
  }

  /**
   * @brief Constructs an empty instance without connection parameters.
   */
  protected GetMultipleItems() {
    super(null, null, null, null, null, 0);
  }
}

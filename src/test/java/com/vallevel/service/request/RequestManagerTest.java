package com.vallevel.service.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vallevel.service.CoreServiceRunner;
import com.vallevel.service.request.connector.IResponse;
import com.vallevel.service.userdirectory.request.connector.BRequestForgotPassword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The request queue of the running core service, fed through a request helper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestManagerTest {

    static final CountDownLatch held = new CountDownLatch(1);

    /** Builds requests that run until the test lets them go. */
    public static class HeldRequestFactory implements IRequestFactory {
        public BAbstractRequestConnector newRequest(Context context, int type) {
            return new BRequestForgotPassword() {
                @Override
                public void run() {
                    try {
                        held.await();
                    } catch (InterruptedException e) {
                        // ends the request
                    }
                }
            };
        }
    }

    @Test
    public void aRequestThatFindsTheQueueFullIsAnsweredAsFailed() throws Exception {
        CoreServiceRunner runner = new CoreServiceRunner();
        runner.startCoreService();
        final RequestManager manager = (RequestManager) runner.component("RequestManager");
        final List<IResponse> responses = new CopyOnWriteArrayList<IResponse>();
        BAbstractRequestHelper helper = new BAbstractRequestHelper(runner.app,
                (RequestManager$RequestManagerShareObject) manager.getShareObject(), new BAbstractRequestHelper.IResponseReceiver() {
                    public void onResponseReceived(IResponse response) {
                        responses.add(response);
                    }
                }) { };
        try {
            // The default pool runs two requests and queues fifty; the fifty-third finds no room.
            // Ids of three digits: Robolectric tells an observer of .../5 of a change to .../53 too.
            for (int i = 1; i <= 53; i++) {
                final int queued = i;
                helper.insertRequest(new HeldRequestFactory(), 100 + i, 0, 0, null, null, null, null, null, 0, 0, 0, 0, 0, null);
                if (i < 53) {
                    assertTrue(runner.runUntil(new Callable<Boolean>() {
                        public Boolean call() {
                            return manager._ongoingOperations.size() == queued;
                        }
                    }, 5000));
                }
            }
            assertTrue(runner.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !responses.isEmpty();
                }
            }, 5000));
            assertEquals(RequestManager.RESULT_FAILED, responses.get(0).getStatus());
        } finally {
            held.countDown();
        }
    }
}

package com.minonia.android.transport.requestqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestsQueueTest {

    @Test
    public void queuedRequestGoesFromIdleToFinishedAndIsKeyedByParamsAndCallback() {
        Callback<String> callback = new Callback<String>() {
        };
        RequestsQueue.ModelRequest<String, String> request =
                new RequestsQueue.ModelRequest<String, String>(callback, "file-1", RequestPriorityType.HIGH);
        assertEquals(RequestState.IDLE, request.getRequestState());
        request.setRequestState(RequestState.RUNNING);
        request.setRequestState(RequestState.FINISHED);
        assertEquals(RequestState.FINISHED, request.getRequestState());
        assertEquals(RequestPriorityType.HIGH, request.getRequestPriorityType());

        assertTrue(request.equals(new RequestsQueue.ModelRequest<String, String>(callback, "file-1", RequestPriorityType.LOW)));
        assertFalse(request.equals(new RequestsQueue.ModelRequest<String, String>(new Callback<String>() {
        }, "file-1", RequestPriorityType.HIGH)));
        assertFalse(new RequestsQueue.ModelRequest<String, String>(callback, null, RequestPriorityType.HIGH).equals(
                new RequestsQueue.ModelRequest<String, String>(callback, null, RequestPriorityType.HIGH)));
    }
}

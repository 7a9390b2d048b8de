package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.callbacks.IFeedbackScoreCallback;
import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.handlers.client.GetDataCollection;
import com.minonia.p2p.handlers.client.GetFeedbackScore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Fetching the peer's data collection records and its feedback score. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataExchangeTest {

	static class Received implements IGetDataCollectorCallback, IFeedbackScoreCallback {
		DataCollection collection;
		FeedbackScore score;
		int noResult;
		P2PException error;
		@Override public void onDataCollection(DataCollection dataCollection) { collection = dataCollection; }
		@Override public void onNoResult() { noResult++; }
		@Override public void onResult(FeedbackScore feedbackScore) { score = feedbackScore; }
		@Override public void onError(P2PException e) { error = e; }
		@Override public void onComplete() { }
	}

	@Test
	public void fetchesRecordsAndScore() {
		Phones.Data data = new Phones.Data();
		data.dataCollection = new DataCollection();
		data.dataCollection.setSessionId("session-7");
		data.dataCollection.getAccount().putString("imei", "350000000000001");
		Server server = Phones.startServer(data);
		Received received = new Received();
		try {
			new GetDataCollection(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, received, Phones.TIMEOUT).start(null);
			// no score yet
			new GetFeedbackScore(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, received).start(null);
			assertEquals(1, received.noResult);
			data.feedbackScore = new FeedbackScore();
			data.feedbackScore.putInt("score", 9);
			new GetFeedbackScore(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, received).start(null);
		} finally {
			server.stop();
		}
		assertNull(received.error);
		assertEquals("session-7", received.collection.getAccount().getString("session_id"));
		// a peer that told no version is restricted: the imei is blanked
		assertEquals("", received.collection.getAccount().getString("imei"));
		assertEquals(9, received.score.getInt("score"));
		assertTrue(!received.score.isAppCrashed());
	}
}

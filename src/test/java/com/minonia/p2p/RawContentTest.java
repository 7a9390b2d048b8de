package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minonia.p2p.callbacks.IGetRawContentCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.handlers.client.GetRawContent;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Raw content and raw stream requests. The raw stream client (GetRawStream) has no
 * constructor that sets a peer, so that request is made directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RawContentTest {

	@Test
	public void rawContentTriggersTheSourceAndAnswersNoContent() throws IOException {
		Phones.Data data = new Phones.Data();
		Server server = Phones.startServer(data);
		final P2PException[] error = new P2PException[1];
		IGetRawContentCallback callback = new IGetRawContentCallback() {
			@Override public void onError(P2PException e) { error[0] = e; }
			@Override public void onComplete() { }
		};
		try {
			new GetRawContent(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, "contacts",
					Collections.singletonMap("x-raw-kind", "vcf"), callback).start(null);
			assertNull(error[0]);
			assertEquals(1, data.rawContentRequests);
			assertEquals(400, ServerTest.get(server, "/getRawContent", "GET"));
			assertEquals(1, data.rawContentRequests);
			assertEquals(204, ServerTest.get(server, "/getRawStream?kind=log", "GET"));
		} finally {
			server.stop();
		}
	}
}

package com.minonia.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.handlers.client.Ping;
import com.minonia.p2p.utilities.BandWidthCalculator;
import com.minonia.p2p.utilities.MinoniaIOUtils;
import com.minonia.p2p.utilities.WireStatistic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The throughput probe and the estimate built from it, and the copy that reports its progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class Errors implements IRequestCallback {
		P2PException error;
		@Override public void onError(P2PException e) { error = e; }
		@Override public void onComplete() { }
	}

	@Test
	public void probeReturnsTheAskedLengthAndFeedsTheEstimate() throws Exception {
		Server server = Phones.startServer(new Phones.Data());
		File probe = new File(folder.getRoot(), "ping.bin");
		Errors callback = new Errors();
		Errors refused = new Errors();
		WireStatistic wire = new WireStatistic();
		try {
			wire.beginOperation();
			new Ping(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, callback, 150000, probe.getPath()).start(null);
			wire.commitOperation(probe.length());
			new Ping(Phones.LOG, Phones.CONFIG, Phones.peer(server), null, null, Phones.TIMEOUT, refused, 0, null).start(null);
		} finally {
			server.stop();
		}
		assertNull(callback.error);
		byte[] bytes = FileUtils.readFileToByteArray(probe);
		assertEquals(150000, bytes.length);
		assertEquals(0, bytes[149999]);
		// a length of 0 is a bad request
		assertTrue(refused.error.getMessage().contains("400"));

		BandWidthCalculator calculator = new BandWidthCalculator();
		calculator.add(wire);
		assertTrue(calculator.calculateMilliseconds(150000) > 0);
	}

	@Test
	public void copyReportsProgressPerBlockOfTheAskedSize() throws Exception {
		final List<Long> counts = new ArrayList<Long>();
		long copied = MinoniaIOUtils.copyWithProgress(new ByteArrayInputStream(new byte[10]), new ByteArrayOutputStream(), 4, new MinoniaIOUtils.IProgressCallback() {
			@Override public void onProgress(long count) { counts.add(count); }
		});
		assertEquals(10, copied);
		assertEquals(Arrays.asList(4L, 8L, 10L), counts);
	}
}

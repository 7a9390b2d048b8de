package com.vallevel.transfer.impl;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.transfer.IPIMEvents;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.client.CalendarEventsExportToFileImpl;
import com.vallevel.transfer.client.StreamProcessor;
import com.vallevel.transfer.parser.xml.XmlParserException;
import com.vallevel.transfer.server.handler.pim.PimProcessor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Calendar event transfer; every method tolerates unset processors except process, which requires
 * the PIM processor.
 */
public class CalendarEventsImpl implements IPIMEvents {
    // debug output is disabled for this class
    protected final static boolean debug = CoreConfig.DEBUG && false;

	private static final String logPrefix = CalendarEventsImpl.class.getSimpleName() + " - ";

    private StreamProcessor streamProcessor;
    private PimProcessor pimProcessor;
	private Context context;

    /**
     * Set by setEnabled, but nothing shown here reads it.
     */
    private boolean stopped;

	/**
	 * Opens the stream and PIM processors, when they are set.
	 * 
	 * @throws IOException
	 */
	@Override
	public final void prepare() throws IOException {

		if (this.streamProcessor != null) {
            // A new export target is built on each open, so each open starts a fresh file export.
            this.streamProcessor.open(new CalendarEventsExportToFileImpl(context));
		}

		if (this.pimProcessor != null) {
			this.pimProcessor.open();
		}

	}

	/**
	 * return count of events
	 * 
	 * @return 0 if there is no stream processor
	 */
	@Override
	public final int getCount() {

        int count = 0;
        if (this.streamProcessor != null) {
            count = this.streamProcessor.getProcessedCount();
        }
        return count;
	}

	/**
	 * Marks the transfer session as stopped.
	 * 
	 * @param cancelled
	 *            ignored
	 */
	@Override
	public final void setEnabled(boolean cancelled) {
        // Any call marks the session stopped, even setEnabled(false).
        this.stopped = true;
	}

	@Override
	public final int getTotal() {
		// nothing to do
		return 0;
	}

	@Override
	public final InputStream export(ITransferListener listener, String realPath)
			throws IOException {

		InputStream residualStream = null;

		if (this.streamProcessor != null) {
            residualStream = this.streamProcessor.export(listener, realPath);
		}

		// Null when there is no stream processor, so callers must handle a null stream.
		return residualStream;
	}

	@Override
	public final void importFrom(InputStream stream, ITransferListener listener)
			throws IOException {
		
		if (this.pimProcessor == null) {
			throw new IOException("Invalid parameter");
		}
		try {
			pimProcessor.process(stream, listener);
		} catch (XmlParserException exc) {
			// Type 4 parser errors are swallowed silently, and others are only logged; either way
			// the call returns normally.
			if (exc.getExceptionType() != 4) {
				Log.e(CoreConfig.logTag, logPrefix, exc);
			}
		}
		// The PIM processor is closed after every process call, so another process needs a new
		// open first.
		pimProcessor.close();
	}

	@Override
	public final void close() {
		if (this.pimProcessor != null) {
			pimProcessor.close();
		}
        if (this.streamProcessor != null) {
            this.streamProcessor.close();
        }
	}
}

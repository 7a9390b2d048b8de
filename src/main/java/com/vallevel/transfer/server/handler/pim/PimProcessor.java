package com.vallevel.transfer.server.handler.pim;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.engineclient.TUnsupportedField;
import com.vallevel.transfer.EPIMNotTransferredReason;
import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.parser.xml.XmlParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Imports an item-list stream (as StreamProcessor writes it) into a data connector: each item's
 * data is added as a new entry. Fields that the connector could not store are kept as partially
 * transferred items; progress goes to the transfer listener.
 */
public class PimProcessor implements PimParser.IPimEvent {

	private static final String TAG = "PimProcessor - ";

	/** When set, items still arriving are dropped. */
	public boolean skipItems;

	protected final Context context;
	protected final IDataConnector connector;
	protected final int dbId;

	private ITransferListener listener;
	private List<IPIMPartiallyTransferredItem> partiallyTransferredItems;
	private int total;
	private int processed;
	private boolean opened;
	private boolean finished;

	public PimProcessor(Context context, IDataConnector connector, int dbId) {
		this.context = context;
		this.connector = connector;
		this.dbId = dbId;
	}

	public final void open() throws IOException {
		try {
			connector.init(new HashMap<String, Object>(), null);
			connector.open(203);
			opened = true;
		} catch (SyncException e) {
			throw new IOException("connector " + dbId + " cannot be opened: " + e.getMessage());
		}
	}

	/**
	 * Reads the whole stream; the listener gets a progress call per item and onFinished at the end
	 * of the list.
	 */
	public final void process(InputStream stream, ITransferListener listener) throws XmlParserException {
		this.listener = listener;
		this.finished = false;
		this.partiallyTransferredItems = new ArrayList<IPIMPartiallyTransferredItem>();
		new PimParser(this).parse(stream);
	}

	@Override
	public final void onItemListStart(int count) {
		total = count;
		processed = 0;
	}

	@Override
	public final void onItem(String itemId, byte[] data) {
		if (skipItems || data == null) {
			return;
		}
		final TSyncItem item = new TSyncItem();
		item.Data = data;
		item.UnsupportedFields = new ArrayList<TUnsupportedField>();
		try {
			connector.addEntry(item);
			if (!item.UnsupportedFields.isEmpty()) {
				addPartial(itemId, item);
			}
		} catch (SyncException e) {
			Log.e(CoreConfig.logTag, TAG + "item " + itemId + " not imported", e);
		}
		processed++;
		if (listener != null) {
			listener.onProgress(processed, total, 0);
		}
	}

	private void addPartial(String itemId, TSyncItem item) {
		final PIMPartiallyTransferredItemImpl partial = new PIMPartiallyTransferredItemImpl();
		partial.itemId = itemId;
		partial.summary = item.Display;
		partial.notTransferredFields = new ArrayList<IPIMNotTransferredField>();
		for (TUnsupportedField f : item.UnsupportedFields) {
			final PIMNotTransferredFieldImpl field = new PIMNotTransferredFieldImpl();
			if (!field.convertToNotTransferredField(f)) {
				field.reason = EPIMNotTransferredReason.UNKNOWN_REASON;
			}
			partial.notTransferredFields.add(field);
		}
		partiallyTransferredItems.add(partial);
	}

	@Override
	public final void onItemListEnd() {
		if (!finished) {
			finished = true;
			if (listener != null) {
				listener.onFinished();
			}
		}
	}

	public final List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems() {
		return partiallyTransferredItems;
	}

	public final void close() {
		if (opened) {
			opened = false;
			try {
				connector.close(null);
			} catch (SyncException e) {
				Log.e(CoreConfig.logTag, TAG + "close", e);
			}
		}
	}
}

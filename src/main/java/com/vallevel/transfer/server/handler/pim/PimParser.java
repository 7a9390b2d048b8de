package com.vallevel.transfer.server.handler.pim;

import com.vallevel.transfer.parser.xml.IXmlEvent;
import com.vallevel.transfer.parser.xml.XmlParser;
import com.vallevel.transfer.parser.xml.XmlParserException;

import java.io.InputStream;
import java.util.Map;

/**
 * Turns XML events into item callbacks on the listener. Only text directly inside an item element
 * is forwarded, tagged with that item's id.
 */
public class PimParser implements IXmlEvent {	
	
	protected XmlParser xmlParser;
	protected PimParser$IPimEvent listener;

	protected PimParser$XmlTag currentTag;
	protected String currentId;
	
	public PimParser(PimParser$IPimEvent listener) {
		super();
		this.xmlParser = new XmlParser(this);
		this.currentTag = PimParser$XmlTag.None;
		this.listener = listener;
	}

	public final void parse(InputStream is) throws XmlParserException {
		this.xmlParser.parse(is);
	}

	@Override
	public final void onElementStart(String name, Map<String, String> attrs) {
		if (name.equalsIgnoreCase("item-list")) {
			this.currentTag = PimParser$XmlTag.ItemList;
			this.currentId = null;
			final String countString = attrs.get("count");
			int count = 0;
			if (countString != null) {
				// A non-numeric count attribute throws NumberFormatException. A missing count is
				// reported as 0.
				count = Integer.parseInt(countString);
			}
			this.listener.onItemListStart(count);
		} else if (name.equalsIgnoreCase("item")) {
			this.currentTag = PimParser$XmlTag.Item;
			this.currentId = attrs.get("id");
		} else {
			this.currentTag = PimParser$XmlTag.None;
			this.currentId = null;
		}
	}

	@Override
	public final boolean shouldStop(String name) {
		boolean shouldStop;
		if (name.equalsIgnoreCase("item-list")) {
			this.listener.onItemListEnd();
			shouldStop = true;
		} else {
			this.currentTag = PimParser$XmlTag.None;
			this.currentId = null;
			shouldStop = false;
		}
		return shouldStop;
	}

	@Override
	public final void onText(byte[] data) {
		if (this.currentTag == PimParser$XmlTag.Item) {
			this.listener.onItem(this.currentId, data);
		}
	}
}

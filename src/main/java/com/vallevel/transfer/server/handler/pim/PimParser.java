/*
 * Turns callbacks from an XmlParser into item-list events for an IPimEvent listener. The
 * constructor registers this object as the parser's handler, and parse passes the stream on.
 * onElementStart records the current tag and, for an item, its id attribute. onText then hands the
 * raw bytes to the listener together with that id. shouldStop reports the end of the list.
 * currentTag and currentId are the state shared between these callbacks, so text is only delivered
 * while the most recently started element is an item.
 */
package com.vallevel.transfer.server.handler.pim;

import com.vallevel.transfer.parser.xml.IXmlEvent;
import com.vallevel.transfer.parser.xml.XmlParser;
import com.vallevel.transfer.parser.xml.XmlParserException;

import java.io.InputStream;
import java.util.Map;

public class PimParser implements IXmlEvent {	
	
	protected XmlParser xmlParser;
	protected IPimEvent listener;

	protected XmlTag currentTag;
	protected String currentId;
	
	public PimParser(IPimEvent listener) {
		super();
		this.xmlParser = new XmlParser(this);
		this.currentTag = XmlTag.None;
		this.listener = listener;
	}

	public final void parse(InputStream is) throws XmlParserException {
		this.xmlParser.parse(is);
	}

	@Override
	public final void onElementStart(String name, Map<String, String> attrs) {
		if (name.equalsIgnoreCase("item-list")) {
			this.currentTag = XmlTag.ItemList;
			this.currentId = null;
			final String countString = attrs.get("count");
			int count = 0;
			if (countString != null) {
				// A missing count attribute gives 0; a non-numeric value makes parseInt throw
				// NumberFormatException out of this callback.
				count = Integer.parseInt(countString);
			}
			this.listener.onItemListStart(count);
		} else if (name.equalsIgnoreCase("item")) {
			this.currentTag = XmlTag.Item;
			this.currentId = attrs.get("id");
		} else {
			// Any other element, including one nested inside an item, clears the state, so item
			// text that comes after a child element is not forwarded.
			this.currentTag = XmlTag.None;
			this.currentId = null;
		}
	}

	@Override
	public final boolean shouldStop(String name) {
		boolean shouldStop;
		// The item-list name is the only one that makes this return true. For any other name the
		// item state is cleared, so later text is not attributed to the previous item.
		if (name.equalsIgnoreCase("item-list")) {
			this.listener.onItemListEnd();
			shouldStop = true;
		} else {
			this.currentTag = XmlTag.None;
			this.currentId = null;
			shouldStop = false;
		}
		return shouldStop;
	}

	@Override
	public final void onText(byte[] data) {
		// The id passed on may be null when the item element has no id attribute.
		if (this.currentTag == XmlTag.Item) {
			this.listener.onItem(this.currentId, data);
		}
	}

	public interface IPimEvent {
		public abstract void onItemListStart(int count);

		public abstract void onItem(String itemId, byte[] data);

		public abstract void onItemListEnd();
	}

	enum XmlTag {
		None,
		ItemList, // root element: <item-list count="XXX">...</item-list>
		Item, // used in item-list: <item id="XXXX"> ...</item>
	}
}

package com.vallevel.transfer.server.handler.pim;

/**
 * Tracks the element whose text PimParser is currently reading. None means text is ignored.
 */
enum PimParser$XmlTag {
	None,
	ItemList, // root element: <item-list count="XXX">...</item-list>
	Item, // used in item-list: <item id="XXXX"> ...</item>
}

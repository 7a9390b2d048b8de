package com.vallevel.transfer.parser.xml;

import org.xml.sax.SAXException;

/**
 * Thrown from a SAX callback to end parsing early when the listener asks to stop.
 */
public class SAXStopParsing extends SAXException {

	public SAXStopParsing() {
		super("parsing stopped");
	}
}

/*
 * Callbacks a SAX-driven parser invokes: element starts with attributes, collected text, and
 * per-end-tag stop checks.
 */
package com.vallevel.transfer.parser.xml;

import java.util.Map;

public interface IXmlEvent
{
	public void onElementStart( String localName, Map<String, String> attributes );
	public boolean shouldStop( String localName );
	public void onText( byte[] data );
}

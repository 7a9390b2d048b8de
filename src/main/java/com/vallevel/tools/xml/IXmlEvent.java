package com.vallevel.tools.xml;

import java.util.Map;

/**
 * Receives what BXmlParser reads: each element start with its attributes, the text of an element
 * and each element end.
 */
public interface IXmlEvent
{
  public void startElement(String localName, Map<String, String> attributes);

  public void dataElement(String data);

  public void endElement(String localName);
}

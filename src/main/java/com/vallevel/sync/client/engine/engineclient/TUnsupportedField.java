/*
 * Plain record naming a field, its type, an error code and size bounds.
 */
package com.vallevel.sync.client.engine.engineclient;

public class TUnsupportedField 
{
	public String fieldName;
	public String fieldType;
	public int  errorCode;
	public int minSize;
	public int maxSize;
}

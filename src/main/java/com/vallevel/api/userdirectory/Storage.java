/*
 * Holds an account's storage totals and a list of per-category entries, each with a category, an
 * item count and the space it uses.
 */
package com.vallevel.api.userdirectory;

import java.util.ArrayList;

public class Storage{
	
	public enum Type {
		ALL,AUDIO,CALLLOG,CONTACT,EVENT,IMAGE,MMS,SMS,VIDEO,DOC,MULTIMEDIA,TRASH, CONTACT_NO_ACCOUNT;
	}
	
	public class Data {
		public Type _type;
		public long _number;
		public long _usedSpace;
	}
	
	public ArrayList<Data> _datas;
	public long _availableSpace;
	public long _usedSpace;
}

/*
 * Calendar account that inherits its name and type and compares and hashes by those two fields
 * alone, treating null as a value of its own.
 */
package com.vallevel.transfer.client.event;

import com.vallevel.transfer.ICalendarAccount;
import com.vallevel.transfer.impl.BPIMContainerImpl;

public class CalendarAccountImpl extends BPIMContainerImpl implements ICalendarAccount {

	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null, result becomes 31 * 1 + 0 = 31, then 31 * 31 + 0 = 961.
		result = prime * result + ((accountName == null) ? 0 : accountName.hashCode());
		result = prime * result + ((accountType == null) ? 0 : accountType.hashCode());
		return result;
	}

	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals this class.
		if (getClass() != obj.getClass())
			return false;
		CalendarAccountImpl other = (CalendarAccountImpl) obj;
		if (accountName == null) {
			if (other.accountName != null)
				return false;
		} else if (!accountName.equals(other.accountName))
			return false;
		if (accountType == null) {
			if (other.accountType != null)
				return false;
		} else if (!accountType.equals(other.accountType))
			return false;
		return true;
	}
}

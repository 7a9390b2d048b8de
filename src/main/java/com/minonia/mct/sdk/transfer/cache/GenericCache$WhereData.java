package com.minonia.mct.sdk.transfer.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection for the generic_cache table: by data type when it is above 0 and by data id when it is
 * given; neither gives no selection (every row).
 */
class GenericCache$WhereData {

	final GenericCache cache;
	final String selection;
	final String[] selectionArgs;

	GenericCache$WhereData(GenericCache cache, int dataType, String dataId) {
		this.cache = cache;
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		if (dataType > 0) {
			where.append("data_type=?");
			args.add(String.valueOf(dataType));
		}
		if (dataId != null) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("data_id=?");
			args.add(dataId);
		}
		this.selection = where.length() == 0 ? null : where.toString();
		this.selectionArgs = args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}
}

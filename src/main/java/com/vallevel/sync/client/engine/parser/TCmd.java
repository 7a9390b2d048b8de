/*
 * Carries the fields that parsed commands share and copies the meta part into a new TMetaInf.
 */
package com.vallevel.sync.client.engine.parser;

public class TCmd {

	public TItem[] items;

	public boolean noResponse;

	public int cmdId;

	public String metaType;

	public String metaFormat;

	public String metaVersion;

	public long size;

	public long maxSize;

	public boolean markedFinal;

	// constructors
	public TCmd() {
	}

	/** * Convert the Meta related information to the TMetaInf type. * * @return
	 * TMetaInf */
	public final TMetaInf toMetaInf() {
		TMetaInf metaInf = new TMetaInf();
		metaInf.type = this.metaType;
		metaInf.format = this.metaFormat;
		metaInf.version = this.metaVersion;

		// Only the first item's hasMoreData flag is checked. A non-null items array therefore
		// needs at least one element.
		if ((this.items != null) && this.items[0].hasMoreData) {
			// Sizes of zero or less are left out. For example, a size of 2048 becomes the string
			// "2048".
			if (this.size > 0) {
				metaInf.size = Long.toString(this.size);
			}
			if (this.maxSize > 0) {
				metaInf.version = Long.toString(this.maxSize);
			}
		}

		if (this.markedFinal) {
			metaInf.markedFinal = true;
		}
		return metaInf;
	}
}

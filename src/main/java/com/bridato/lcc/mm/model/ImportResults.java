package com.bridato.lcc.mm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an import: how many messages were stored and the ids given to them.
 */
public class ImportResults extends MMObject {

	private int imported;
	private int failed;
	private final List<String> ids = new ArrayList<String>();

	public ImportResults() {
		this.typeName = "importResults";
	}

	public final int getImported() { return imported; }
	public final void setImported(int imported) { this.imported = imported; }
	public final int getFailed() { return failed; }
	public final void setFailed(int failed) { this.failed = failed; }
	public final List<String> getIds() { return ids; }
}

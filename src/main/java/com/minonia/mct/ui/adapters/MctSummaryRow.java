/*
 * Extends a selection with an ordered list of child rows; it is built with the counts constructor,
 * so its type is derived from count and transferred.
 */
package com.minonia.mct.ui.adapters;

import java.util.ArrayList;
import java.util.List;

public class MctSummaryRow extends MctSelection {
    public final List<MctSummaryRowChild> children = new ArrayList<>();

    public MctSummaryRow(String key, String name, int count, int transferred, long size, boolean selected, int icon) {
        super(key, name, count, transferred, size, selected, icon);
    }

    public void addChild(MctSummaryRowChild child) {
        this.children.add(child);
    }

    /**
     * Returns null for an index at or past the end; a negative index still reaches ArrayList.get
     * and throws.
     */
    public MctSummaryRowChild getChild(int index) {
        if (this.children == null || index >= this.children.size()) {
            return null;
        }
        return this.children.get(index);
    }
}

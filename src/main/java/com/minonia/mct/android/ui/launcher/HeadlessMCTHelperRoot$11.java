package com.minonia.mct.android.ui.launcher;

import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Restore details that total bytes across categories as they are set.
 */
class HeadlessMCTHelperRoot$11
implements RestoreDetails {
    final HeadlessMCTHelperRoot root;
    HashMap<String, ItemCategory> categories;
    long totalBytes;

    HeadlessMCTHelperRoot$11(HeadlessMCTHelperRoot root) {
        this.root = root;
        this.totalBytes = 0L;
        this.categories = new HashMap<>();
    }

    @Override
    public final ItemCategory getCategory(String string2) {
        return this.categories.get(string2);
    }

    @Override
    public final ItemCategory[] getCategories() {
        // Array order follows HashMap iteration, not insertion order.
        ItemCategory[] arritemCategory = new ItemCategory[this.categories.size()];
        Iterator<Map.Entry<String, ItemCategory>> iterator = this.categories.entrySet().iterator();
        int n3 = 0;
        while (iterator.hasNext()) {
            arritemCategory[n3] = iterator.next().getValue();
            ++n3;
        }
        return arritemCategory;
    }

    @Override
    public final long getTotalBytes() {
        return this.totalBytes;
    }

    @Override
    public final long getRemainingBytes() {
        // This returns a time derived from total bytes, not a remaining byte count.
        return HeadlessMCTHelperRoot.calculateMilliseconds(this.totalBytes);
    }

    @Override
    public final long getProcessedBytes() {
        // Always 0; processed bytes are not tracked here.
        return 0L;
    }

    @Override
    public final void setCategory(String string2, ItemCategory itemCategory) {
        this.categories.put(string2, itemCategory);
        // Replacing an existing name adds its bytes again, so totalBytes counts duplicates twice.
        this.totalBytes += itemCategory.getTotalBytes();
    }
}

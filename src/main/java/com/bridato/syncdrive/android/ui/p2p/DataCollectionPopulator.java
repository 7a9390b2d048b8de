package com.bridato.syncdrive.android.ui.p2p;

import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.util.Log;

import java.util.List;

/**
 * Writes the target's category list into the session's data collection: one content row per
 * category with what the source offers, then what the user selected.
 */
public class DataCollectionPopulator {

    private static final String TAG = "DataCollectionPopulator";

    private final DataCollection dataCollection;
    private final List<MctSelection> selections;
    private final Log log;

    public DataCollectionPopulator(DataCollection dataCollection, List<MctSelection> selections, Log log) {
        this.dataCollection = dataCollection;
        this.selections = selections;
        this.log = log;
    }

    /** Adds a row per category (available items and bytes); rows already there are kept. */
    public final void addContents() {
        if (dataCollection == null || selections == null) {
            return;
        }
        List<Content> contents = dataCollection.getContents().getContents();
        for (MctSelection selection : selections) {
            if (find(contents, selection.getKey()) == null) {
                contents.add(new Content(selection.getKey(), selection.getCount(), selection.getSize(),
                        0, 0L, 0, 0L, 0L, 0));
            }
        }
        log.d(TAG, "addContents(): %d rows", contents.size());
    }

    /** Stores the user's choice: the checked categories get their counts as selected, others 0. */
    public final void updateSelections() {
        if (dataCollection == null || selections == null) {
            return;
        }
        addContents();
        List<Content> contents = dataCollection.getContents().getContents();
        for (MctSelection selection : selections) {
            Content content = find(contents, selection.getKey());
            content.putInt("selected_items", selection.isChecked() ? selection.getCount() : 0);
            content.putLong("selected_bytes", selection.isChecked() ? selection.getSize() : 0L);
        }
    }

    private static Content find(List<Content> contents, String name) {
        for (Content content : contents) {
            if (name != null && name.equals(content.getString("name"))) {
                return content;
            }
        }
        return null;
    }
}

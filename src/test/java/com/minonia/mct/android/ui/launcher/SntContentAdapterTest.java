package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.mct.ui.adapters.MctSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The content list shows a row a category: name and count, a check box that is live only
 * when there is something to select.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SntContentAdapterTest {

    @Test
    public void categoriesBecomeRowsWithSelectableCheckBoxes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MctSelection[] checked = new MctSelection[1];
        SntContentAdapter adapter = new SntContentAdapter(activity, new SntContentAdapter.OnItemListener() {
            public void onInfoClick() {
            }

            public void onItemChecked(MctSelection item) {
                checked[0] = item;
            }
        }, "content");
        MctSelection photos = new MctSelection("photos.sync", "Photos", 42, 0, 4096L, true, R.drawable.a);
        MctSelection music = new MctSelection("music.sync", "Music", 0, 0, 0L, false, R.drawable.a);
        adapter.selections = new MctSelection[]{photos, music};

        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, null);
        TextView title = row.findViewById(R.id.item_title);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Photos"));
        CheckBox box = row.findViewById(R.id.item_checkbox);
        assertTrue(box.isEnabled());
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals(photos, checked[0]);

        CheckBox empty = adapter.getView(1, null, null).findViewById(R.id.item_checkbox);
        assertFalse(empty.isEnabled());
    }
}

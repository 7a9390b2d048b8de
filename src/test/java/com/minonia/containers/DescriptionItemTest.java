package com.minonia.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minonia.containers.builders.DownloadUrlBuilder;
import com.minonia.containers.builders.IdUrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DescriptionItemTest {

    @Test
    public void cloudFileMetadataBecomesADisplayItem() {
        DocumentDescriptionItem item = new DocumentDescriptionItem();
        item.setTitle("report.pdf");
        item.setContentType(new ContentType("application/pdf", 2048L));
        item.setContentPermission(new ContentPermission(true, false, true, false, false));
        item.setDownloadUrl("http://127.0.0.1/stored");
        item.setDownloadUrlBuilder(new DownloadUrlBuilder() {
            public String getDownloadUrl() {
                return "http://127.0.0.1/built";
            }
        });

        assertEquals("report.pdf", item.getDisplayedTitle());
        assertEquals("DOCUMENT", item.getFileType());
        assertEquals(2048L, item.getFileSize());
        assertEquals("application/pdf", item.getMimeType());
        assertTrue(item.getCopyrighted());
        assertTrue(item.getShareForbidden());
        assertFalse(item.getVirus());
        assertEquals("http://127.0.0.1/built", item.getDownloadUrl());
        assertEquals(DescriptionItem.DescriptionItemState.UNDEFINED, item.getState());
        item.setDownloaded();
        assertEquals(DescriptionItem.DescriptionItemState.DOWNLOADED, item.getState());
        item.setFailed();
        assertEquals(DescriptionItem.DescriptionItemState.FAILED, item.getState());
    }

    @Test
    public void itemsAreEqualOnlyByANonEmptyIdPath() {
        DescriptionItem a = new DescriptionItem();
        DescriptionItem b = new DescriptionItem();
        assertTrue(a.equals(a));
        a.setIdPathFile("/r/1");
        b.setIdUrlBuilder(new IdUrlBuilder() {
            public String getIdUrl() {
                return "/r/1";
            }
        });
        assertTrue(a.equals(b));
        b.setIdUrlBuilder(null);
        b.setIdPathFile("/r/2");
        assertFalse(a.equals(b));
    }
}

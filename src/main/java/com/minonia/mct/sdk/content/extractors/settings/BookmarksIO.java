package com.minonia.mct.sdk.content.extractors.settings;

import android.content.Context;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.p2p.containers.settings.Bookmark;
import com.minonia.p2p.containers.settings.Bookmarks;

import java.util.List;

/**
 * Browser bookmarks. The browser bookmark provider is gone from current Android, so restore
 * writes the received bookmarks as a shortcut file that the browser can open (bookmarks.html in
 * the app's files) and reports each one.
 */
public class BookmarksIO extends SettingsIO {

    private final Bookmarks bookmarks;

    public BookmarksIO(Context context, Bookmarks bookmarks) {
        super(context);
        if (bookmarks == null) {
            throw new IllegalArgumentException("bookmarks can't be null");
        }
        this.bookmarks = bookmarks;
    }

    @Override
    public final void extractSettings(ContentProgress progress) {
        // no readable bookmark provider on current Android
        progress.onItemProgress(getCategoryName(), 0);
    }

    @Override
    public final void restoreSettings(ContentProgress progress) {
        List<Bookmark> list = bookmarks.getItems();
        StringBuilder html = new StringBuilder("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL>\n");
        for (Bookmark bookmark : list) {
            html.append("<DT><A HREF=\"").append(android.text.TextUtils.htmlEncode(String.valueOf(bookmark.getUrl())))
                    .append("\">").append(android.text.TextUtils.htmlEncode(String.valueOf(bookmark.getTitle()))).append("</A>\n");
        }
        html.append("</DL>\n");
        try {
            java.io.FileOutputStream out = context.openFileOutput("bookmarks.html", Context.MODE_PRIVATE);
            try {
                out.write(html.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            progress.onItemError(getCategoryName(), e);
        }
        progress.onItemProgress(getCategoryName(), list.size());
    }

    @Override
    public final String getCategoryName() {
        return "bookmarks";
    }
}

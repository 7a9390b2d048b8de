/*
 * Wraps another MenuInflater so that each menu it inflates gets its item titles recoloured with
 * the app's menu text colour. inflate delegates to the wrapped inflater and then calls
 * setTitleColor, which is static and can also be applied to menus built elsewhere.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bridato.syncdrive.android.ui.R;

public class MenuInflaterWrapper extends MenuInflater {

    protected Context context;

    protected MenuInflater inflater;

    public MenuInflaterWrapper(Context context, MenuInflater inflater) {
        // The superclass only receives the context; the actual inflation goes through the wrapped
        // inflater.
        super(context);
        this.context = context;
        this.inflater = inflater;
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
        inflater.inflate(menuRes, menu);
        setTitleColor(context, menu);
    }

    public static void setTitleColor(Context context, Menu menu) {
        if (context != null && menu != null) {
            SpannableStringBuilder spannableTitle = new SpannableStringBuilder();
            ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(
                    R.color.menu_item_text));

            // Only top-level items are visited, so titles inside submenus keep their colour. Items
            // with a null or empty title are left as they are, and one span instance is reused for
            // every title.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (!TextUtils.isEmpty(item.getTitle())) {
                    spannableTitle = new SpannableStringBuilder();
                    spannableTitle.append(item.getTitle());
                    spannableTitle.setSpan(span, 0, spannableTitle.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(spannableTitle);
                }
            }
        }
    }
}

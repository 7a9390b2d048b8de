/*
 * Builds a compound view by inflating the backup action layout and adding it as this frame's only
 * child, keeping references to its title, subtitle, detail, status and count texts, its icon and
 * two checkable items.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonia.common.components.android.uiwidgets.R;

public class BackupActionView extends FrameLayout {

    private final LayoutInflater inflater;

    private final TextView titleText;
    private final TextView subtitleText;
    private final TextView detailText;
    private final TextView statusText;
    private final ImageView iconImage;
    private final TextView countText;
    private final CheckedTextView firstCheckBox;
    private final CheckedTextView secondCheckBox;

    public BackupActionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the layout root's own layout attributes are not applied;
        // addView below gives it this frame's default parameters.
        View backupActionView = inflater.inflate(R.layout.backup_action_view, null);

        // Each lookup returns null if the layout lacks that id, leaving the field null.
        titleText = (TextView)backupActionView.findViewById(R.id.title_text);
        subtitleText = (TextView)backupActionView.findViewById(R.id.subtitle_text);
        detailText = (TextView)backupActionView.findViewById(R.id.detail_text);
        statusText = (TextView)backupActionView.findViewById(R.id.status_text);
        iconImage = (ImageView)backupActionView.findViewById(R.id.icon_image);
        countText = (TextView)backupActionView.findViewById(R.id.count_text);
        firstCheckBox = (CheckedTextView)backupActionView.findViewById(R.id.first_check_box);
        secondCheckBox = (CheckedTextView)backupActionView.findViewById(R.id.second_check_box);

        addView(backupActionView);
    }
}

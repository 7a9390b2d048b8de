package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

import java.util.List;

/**
 * Adapter for the answer list. It also holds whether an answer is chosen and whether the chosen
 * answer needs comment text; only the radio click listener sets these.
 */
class InAppFeedbackCommentsFragment$SelectionAdapter extends BaseAdapter {
    boolean otherTextRequired = false;
    boolean answered = false;
    private final LayoutInflater inflater;

    final List<InAppFeedbackCommentsFragment$Item> items;
    final InAppFeedbackCommentsFragment fragment;

    public InAppFeedbackCommentsFragment$SelectionAdapter(
            final InAppFeedbackCommentsFragment fragment,
            Context context, List<InAppFeedbackCommentsFragment$Item> items) {
        this.fragment = fragment;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so no code should rely on item ids.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InAppFeedbackCommentsFragment$Item item = items.get(position);
        // Each call builds a new view and holder and ignores convertView. The holder on the
        // fragment ends up pointing at whichever row was drawn last.
        fragment.viewHolder = null;
        fragment.viewHolder = new InAppFeedbackCommentsFragment$ViewHolder();
        if (fragment.feedbackType == 3) {

            convertView = inflater.inflate(R.layout.feedback_radio_item, null, false);

            convertView.setClickable(true);
            fragment.viewHolder.label = (TextView) convertView.findViewById(R.id.item_label);
            // Rows are clickable as a whole. The position stored in the tag tells the click
            // listener which item was picked.
            fragment.viewHolder.radioButton = (MctRadioButton) convertView.findViewById(R.id.item_button);

            convertView.setTag(position);

            fragment.viewHolder.label.setText(item.getText());
            fragment.viewHolder.radioButton.setChecked(item.isSelected());
            fragment.viewHolder.radioButton.setTag(position);
            convertView.setOnClickListener(new InAppFeedbackCommentsFragment$SelectionAdapter$1(this));
        } else {
            convertView = inflater.inflate(R.layout.feedback_checkbox_item, null, false);
            fragment.viewHolder.label = (TextView) convertView.findViewById(R.id.item_label);
            fragment.viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_button);
            fragment.viewHolder.checkBox
                    .setButtonDrawable(R.drawable.checkbox_button);
            fragment.viewHolder.label.setText(item.getText());

            convertView.setTag(position);

            // Checkbox rows are set checked from item.isSelected() before the listener is
            // attached, so a rebuilt row shows the item's current selection.
            fragment.viewHolder.checkBox.setChecked(item.isSelected());
            fragment.viewHolder.checkBox
                    .setOnCheckedChangeListener(new InAppFeedbackCommentsFragment$SelectionAdapter$2(this, position));
        }
        return convertView;
    }

    public final boolean isOtherTextRequired() {
        return otherTextRequired;
    }

    public final boolean isAnswered() {
        return answered;
    }
}

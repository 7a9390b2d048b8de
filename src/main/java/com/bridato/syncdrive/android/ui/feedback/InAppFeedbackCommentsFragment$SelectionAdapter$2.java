package com.bridato.syncdrive.android.ui.feedback;

import android.widget.CompoundButton;

/**
 * Copies a checkbox's state into its item. The answered and text-required flags are left alone.
 */
class InAppFeedbackCommentsFragment$SelectionAdapter$2 implements CompoundButton.OnCheckedChangeListener {
    final InAppFeedbackCommentsFragment$SelectionAdapter adapter;
    final int position;

    InAppFeedbackCommentsFragment$SelectionAdapter$2(
            final InAppFeedbackCommentsFragment$SelectionAdapter adapter,
            int pos) {
        this.adapter = adapter;
        position = pos;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.items.get(position).setSelected(buttonView.isChecked());
    }
}

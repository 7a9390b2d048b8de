package com.bridato.syncdrive.android.ui.feedback;

import android.view.View;

import com.bridato.syncdrive.android.ui.R;

/**
 * Makes the type 3 list single-choice. Clicking a row selects only that row, then enables or
 * disables submit.
 */
class InAppFeedbackCommentsFragment$SelectionAdapter$1 implements View.OnClickListener {
    final InAppFeedbackCommentsFragment$SelectionAdapter adapter;

    InAppFeedbackCommentsFragment$SelectionAdapter$1(
            final InAppFeedbackCommentsFragment$SelectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Integer tag = (Integer) v.getTag();

        InAppFeedbackCommentsFragment$Item item = adapter.items.get(tag);
        for (int j = 0; j < adapter.items.size(); j++) {
            if (j != tag.intValue()) {
                adapter.items.get(j).setSelected(false);
            } else {
                adapter.items.get(j).setSelected(true);
            }
        }

        adapter.answered = true;
        // The "other" answer is found by text match, ignoring case, against the
        // feedback_other_answer string. Submit stays disabled until some comment text is typed.
        if (adapter.fragment.getString(R.string.feedback_other_answer).equalsIgnoreCase(
                item.getText())) {
            if (item.isSelected()) {
                if (adapter.fragment.commentEdit.getText().length() == 0) {
                    adapter.fragment.submitButton.setEnabled(false);
                } else {
                    adapter.fragment.submitButton.setEnabled(true);
                }
                adapter.otherTextRequired = true;
            }
        } else {
            if (item.isSelected()) {
                adapter.fragment.submitButton.setEnabled(true);
                adapter.otherTextRequired = false;
            }
        }
        // Redraw so every radio button shows the new selection.
        adapter.notifyDataSetChanged();
    }
}

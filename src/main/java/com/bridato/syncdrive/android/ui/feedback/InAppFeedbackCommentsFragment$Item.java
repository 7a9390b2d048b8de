package com.bridato.syncdrive.android.ui.feedback;

/**
 * One answer row. Its answerId is only set through the three-argument constructor, which the type
 * 3 list uses; other rows keep 0.
 */
class InAppFeedbackCommentsFragment$Item {
    private boolean selected;
    final InAppFeedbackCommentsFragment fragment;
    private int answerId;
    private String text;

    public InAppFeedbackCommentsFragment$Item(InAppFeedbackCommentsFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    public InAppFeedbackCommentsFragment$Item(InAppFeedbackCommentsFragment fragment, int answerId, String text) {
        this.fragment = fragment;
        this.answerId = answerId;
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final int getAnswerId() {
        return answerId;
    }
}

package com.minonia.containers;

import com.minonia.containers.visitors.DescriptionVisitor;

/**
 * Description: A DocumentItem is a DescriptionItem which holds
 * information on "Documents".
 */
public class DocumentDescriptionItem extends DescriptionItem {

    /**
     * Content type of this Description Item
     */
    public static final String TYPE = "DOCUMENT";

    private static final long serialVersionUID = -3585604179323719022L;


    /**
     * Uses getTitle, which comes from the parent type.
     */
    public String getDisplayedTitle() {
        return  getTitle();
    }

    public String getFileType() {
        return TYPE;
    }

    /**
     * Overridden to do nothing, so visitors get no callback for documents.
     */
    public void acceptVisitor(DescriptionVisitor v, ContainersViewHolder holder) {

    }
}

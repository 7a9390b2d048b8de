package com.minonia.mct.ui.adapters;

/**
 * Supplies the icons and display names for each category type name.
 */
public interface ContentProgressAdapter$Callback {
        int getCategoryIcon(String type);
        int getCompletedIcon(String type);
        int getErrorIcon();
        int getCompleteIcon();
        String getDisplayName(String type);
    }

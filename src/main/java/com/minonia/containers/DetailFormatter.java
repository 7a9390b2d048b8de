/*
 * Supplies display text for an item's details (size, dates, title and repository name), plus a
 * parsed date that may throw ParseException.
 */
package com.minonia.containers;

import java.text.ParseException;
import java.util.Date;

public interface DetailFormatter {

    boolean isEnabled();
    String getSizeText();
    String getFormattedCreationDate();

    String getDetailTitle();

    String getRepoName();

    String getDateText();

    Date getParsedDate() throws ParseException;

    String getCreationDateText();

    String getLastModifiedDateText();

}

/*
 * Empty type used as the element of MctSummaryRow's child list.
 */
package com.minonia.mct.ui.adapters;

public class MctSummaryRowChild {
}

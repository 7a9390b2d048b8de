package com.minonia.mct.ui.adapters;

/**
 * Receives toggle changes, info clicks and summary link clicks for a row.
 */
public abstract interface ContentSelectionAdapter$OnItemListener
{
  public abstract void onSelectionChanged(MctSelection selection);
  
  public abstract void onInfoClicked(MctSelection selection);
  
  public abstract void onSummaryClicked(MctSelection selection);
}

package com.minonia.mct.ui.adapters;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Makes the "##" marked summary text clickable and reports the click for this entry.
 */
class ContentSelectionAdapter$3
  extends ClickableSpan
{
  final ContentSelectionAdapter adapter;
  final MctSelection selection;

  ContentSelectionAdapter$3(ContentSelectionAdapter adapter, MctSelection selection)
  {
    this.adapter = adapter;
    this.selection = selection;
  }
  
  @Override
  public void onClick(View widget)
  {
    this.adapter.listener.onSummaryClicked(this.selection);
  }
}

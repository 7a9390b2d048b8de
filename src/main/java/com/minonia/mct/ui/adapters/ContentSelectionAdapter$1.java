package com.minonia.mct.ui.adapters;

import android.widget.CompoundButton;

/**
 * Keeps the selection's checked flag in step with the toggle, then notifies the listener.
 */
class ContentSelectionAdapter$1
  implements CompoundButton.OnCheckedChangeListener
{
  final ContentSelectionAdapter adapter;
  final MctSelection selection;

  ContentSelectionAdapter$1(ContentSelectionAdapter adapter, MctSelection selection)
  {
    this.adapter = adapter;
    this.selection = selection;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // The model is updated before the listener is told, so the listener sees the new state.
    this.selection.setChecked(isChecked);
    this.adapter.listener.onSelectionChanged(this.selection);
  }
}

package com.minonia.mct.ui.adapters;

import android.view.View;
import android.widget.Switch;

/**
 * Flips the checked state of selectable entries and mirrors it onto a Switch; otherwise it reports
 * an info click.
 */
class ContentSelectionAdapter$2
  implements View.OnClickListener
{
  final ContentSelectionAdapter adapter;
  final MctSelection selection;

  ContentSelectionAdapter$2(ContentSelectionAdapter adapter, MctSelection selection)
  {
    this.adapter = adapter;
    this.selection = selection;
  }
  
  @Override
  public void onClick(View view)
  {
    if (this.selection.isSelectable())
    {
      this.selection.setChecked(!this.selection.isChecked());
      if ((view instanceof Switch)) {
        ((Switch)view).setChecked(this.selection.isChecked());
      }
      this.adapter.listener.onSelectionChanged(this.selection);
    }
    else
    {
      this.adapter.listener.onInfoClicked(this.selection);
    }
  }
}

/*
 * Lists MctSelection entries as rows that carry either a toggle or a status thumbnail, and reports
 * user actions to an OnItemListener. getView inflates a fresh row on every call, choosing the
 * layout by key, and binds the icon, the scanning progress and a summary whose "##"-marked text
 * becomes a link. It also wires the toggle, thumbnail or link listeners. Those nested listeners
 * write checked state back into the MctSelection itself, so the model objects hold the selection
 * rather than the views. The aggregate methods walk every item in adapter order to total size and
 * count or collect items, logging only when a Log was supplied.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.minonia.util.Log;

import java.util.ArrayList;

/**
 * Array adapter for MctSelection content.
 */
public class ContentSelectionAdapter extends ArrayAdapter<MctSelection> {

    private final LayoutInflater inflater;
    /**
     * Package-visible so the nested listener classes can reach it through their adapter reference.
     */
    final OnItemListener listener;

    private final String name;
    private boolean showSize;
    /**
     * May be null; every write is guarded.
     */
    private Log log;

    @SuppressWarnings("unused")
    @java.lang.Override
    public void add(MctSelection selection) {
        // Routes the inherited add through addItem so items added either way are logged.
        addItem(selection);
    }

    public ContentSelectionAdapter(
            Context context,
            OnItemListener listener,
            int maxNumItems,
            String name,
            Log log) {
        // Resource 0 is never used because getView inflates its own layouts.
        super(context, 0);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.name = name;
        this.log = log;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MctSelection selection = getItem(position);

        // convertView is ignored and a new row is inflated each time, so the holder tag set below
        // is never read back here.
        final ViewHolder holder = new ViewHolder();
        if(selection.getKey().equals("contacts.sync.nonTransferrable"))
            convertView = inflater.inflate(R.layout.b, null);
        else
            convertView = inflater.inflate(R.layout.mct_selection_item, null);

        holder.icon = convertView.findViewById(R.id.v);
        holder.thumbnail = convertView.findViewById(R.id.w);
        holder.title = convertView.findViewById(R.id.z);
        holder.subtitle = convertView.findViewById(R.id.x);
        holder.summary = convertView.findViewById(R.id.y);
        holder.checkBox = convertView.findViewById(R.id.u);
        holder.size = convertView.findViewById(R.id.t);
        holder.progressBar = convertView.findViewById(R.id.L);
        holder.toggle = convertView.findViewById(R.id.A);

        holder.checkBox.setButtonDrawable(R.drawable.b);
        convertView.setTag(holder);

        holder.icon.setImageResource(selection.getIcon());

        // Scanning swaps the icon for the progress bar.
        if (selection.isScanning() && holder.progressBar != null) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
        }

        //noinspection ConstantConditions
        if (!selection.isSelectable()) {
            // Non-selectable rows get a thumbnail click that, through SelectionClickListener,
            // reports onInfoClicked.
            holder.thumbnail.setOnClickListener(new SelectionClickListener(this, selection));
        } else if (isEnabled(position)) {
            // The toggle is wired only for items whose count is above zero.
            if (selection.getCount() > 0) {
                // The listener is attached before setChecked, so setChecked calls
                // onSelectionChanged whenever the switch's current state differs from the item's.
                holder.toggle.setOnCheckedChangeListener(
                        new SelectionToggleListener(this, selection));

                holder.toggle.setEnabled(true);
                holder.toggle.setChecked(selection.isChecked());
            } else {
                // if there is 0 count bind like - Nothing found
                selection.setSelectionType(MctSelection.SelectionType.NOT_FOUND);
            }

        } else {
            // Disabled rows drop any listeners and block the toggle.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setOnClickListener(null);
            holder.toggle.setEnabled(false);
        }

        // This type can come from the count check above, which writes NOT_FOUND into the item
        // itself, so it persists beyond this row; such items put the summary in the subtitle and
        // hide the title, all others the reverse.
        if(selection.getSelectionType() == MctSelection.SelectionType.NOT_FOUND){
            bindSummary(holder.subtitle, selection);
            holder.title.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.VISIBLE);
        }
        else {
            bindSummary(holder.title, selection);
            holder.title.setVisibility(View.VISIBLE);
            holder.subtitle.setVisibility(View.GONE);
        }
        // Size text is hidden by default and shown only for the non-transferrable contacts row,
        // which carries its subtitle there.
        holder.size.setVisibility(View.GONE);

        if(selection.getKey().equals("contacts.sync.nonTransferrable")){
            String subTitle = selection.getSubTitle();
            holder.size.setText(subTitle);
            holder.size.setVisibility(View.VISIBLE);
            holder.size.setFocusable(false);
        }
        // Summary text is replaced by size and time only when the summary view is visible and
        // showSize is set.
        if (holder.summary.getVisibility() == View.VISIBLE && showSize) {
            holder.summary.setText(selection.getSizeTime());
        }

        // Selectable rows show the toggle; others show a thumbnail chosen by type, and types not
        // listed keep whatever image the layout defines.
        if (selection.isSelectable()) {
            holder.thumbnail.setVisibility(View.INVISIBLE);
            holder.toggle.setVisibility(View.VISIBLE);
        } else {
            final MctSelection.SelectionType type = selection.getSelectionType();
            if (type == MctSelection.SelectionType.INFO
                    || type == MctSelection.SelectionType.NON_TRANSFERABLE
                    || type == MctSelection.SelectionType.NOT_FOUND) {
                holder.thumbnail.setImageResource(R.drawable.f);
            } else if (type == MctSelection.SelectionType.TRANSFERRED) {
                holder.thumbnail.setImageResource(R.drawable.e);
            } else if (type == MctSelection.SelectionType.PERMISSION_DENY) {
                holder.thumbnail.setImageResource(R.drawable.a);
            }
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.toggle.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Text between "##" tokens gets colour, underline, bold and a link to onSummaryClicked; link
     * movement is enabled so the view passes taps to that span.
     */
    private void bindSummary(TextView view, MctSelection selection){
        final String summary = selection.getSummaryTitle(getContext());
        SpanTokensHelper.enableLinkMovement(view);
        final CharSequence span = SpanTokensHelper.applySpansBetweenTokens(summary,
                "##",
                new ForegroundColorSpan(getContext().getResources().getColor(R.color.a)),
                new UnderlineSpan(),
                new StyleSpan(android.graphics.Typeface.BOLD),
                new SummaryLinkSpan(this, selection));
        view.setText(span);
    }

    /**
     * Adds getSize of selectable, checked items; unchecked ones count as 0 and non-selectable ones
     * are skipped. Example: a checked 500, an unchecked 300 and a non-selectable 200 give 500.
     */
    public final long getSizeInBytes() {
        if (log != null) {
            log.write("ContentSelectionAdapter", "getSizeInBytes()");
        }
        long size = 0;
        for (int index = 0; index < getCount(); ++index) {
            final MctSelection selection = getItem(index);

            long itemSize = selection.getSize();
            if (log != null) {
                log.write("ContentSelectionAdapter",
                        "getSizeInBytes(): item=%s, size=%d, selectable=%b(%s), checked=%b",
                        selection.getName(),
                        itemSize,
                        selection.isSelectable(),
                        selection.getSelectionType().toString(),
                        selection.isChecked());
            }
            if(selection.isSelectable()) {
                if (!selection.isChecked()) {
                    itemSize = 0l;
                }
                size = size + itemSize;
            }
        }
        return size;
    }

    /**
     * Sums each checked selectable item's own count rather than counting rows: two checked items
     * with counts 10 and 5 give 15.
     */
    public final int getSelectedCount() {
        int count = 0;
        for (int index = 0; index < getCount(); ++index) {
            final MctSelection selection = getItem(index);
            if (selection.isSelectable()) {
                count += selection.isChecked() ? selection.getCount() : 0;
            }
        }
        return count;
    }

    /**
     * Collects every selectable item whether or not it is checked, so callers must read isChecked
     * themselves.
     */
    public final ArrayList<MctSelection> getSelectedItems() {
        if (log != null) {
            log.write("ContentSelectionAdapter", "getItems()");
        }
        final ArrayList<MctSelection> items = new ArrayList<>();
        for (int index = 0; index < getCount(); ++index) {
            final MctSelection selection = getItem(index);

            if (log != null) {
                log.write("ContentSelectionAdapter",
                        "getItems(): item=%s(%s), size=%d, selectable=%b(%s), checked=%b",
                        selection.getName(),
                        selection.getKey(),
                        selection.getSize(),
                        selection.isSelectable(),
                        selection.getSelectionType().toString(),
                        selection.isChecked());
            }

            if (selection.isSelectable()) {
                items.add(selection);
            }
        }
        return items;
    }

    /**
     * Returns a new list of every item in adapter order; changing the list leaves the adapter as
     * it is, though the items themselves are shared.
     */
    public final ArrayList<MctSelection> getAllItems() {
        if (log != null) {
            log.write("ContentSelectionAdapter", "getAllAdapterItems()");
        }
        final ArrayList<MctSelection> items = new ArrayList<>();
        for (int index = 0; index < getCount(); ++index) {
            final MctSelection selection = getItem(index);

            if (log != null) {
                log.write("ContentSelectionAdapter",
                        "getAllAdapterItems(): item=%s, size=%d, selectable=%b(%s), checked=%b",
                        selection.getName(),
                        selection.getSize(),
                        selection.isSelectable(),
                        selection.getSelectionType().toString(),
                        selection.isChecked());
            }

            items.add(selection);
        }
        return items;
    }

    /**
     * Adds through ArrayAdapter, which notifies the list by default, then logs the item.
     */
    public final void addItem(MctSelection selection) {
        super.add(selection);
        if (log != null) {
            log.write("ContentSelectionAdapter", "added: item=%s, size=%d, selectable=%b(%s), checked=%b",
                    selection.getName(),
                    selection.getSize(),
                    selection.isSelectable(),
                    selection.getSelectionType().toString(),
                    selection.isChecked());
        }
    }

    /**
     * Linear scan returning the first item whose key equals the argument, or null when none does;
     * every item's key must be non-null.
     */
    public final MctSelection findByKey(String key) {
        for (int index = 0; index < getCount(); ++index) {
            final MctSelection selection = getItem(index);
            if (selection.getKey().equals(key)) {
                return selection;
            }
        }
        return null;
    }

    /**
     * Stores the new state in the item before notifying, so the listener sees the updated value.
     */
    static class SelectionToggleListener
      implements CompoundButton.OnCheckedChangeListener
    {
      final ContentSelectionAdapter adapter;
      final MctSelection selection;

      SelectionToggleListener(ContentSelectionAdapter adapter, MctSelection selection)
      {
        this.adapter = adapter;
        this.selection = selection;
      }

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        this.selection.setChecked(isChecked);
        this.adapter.listener.onSelectionChanged(this.selection);
      }
    }

    /**
     * Flips a selectable item and keeps a clicked Switch in step with it; other items report an
     * info click. getView attaches it only to items that are not selectable at bind time.
     */
    static class SelectionClickListener
      implements View.OnClickListener
    {
      final ContentSelectionAdapter adapter;
      final MctSelection selection;

      SelectionClickListener(ContentSelectionAdapter adapter, MctSelection selection)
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

    /**
     * Link span that bindSummary places on the summary text; a tap is forwarded as
     * onSummaryClicked.
     */
    static class SummaryLinkSpan
      extends ClickableSpan
    {
      final ContentSelectionAdapter adapter;
      final MctSelection selection;

      SummaryLinkSpan(ContentSelectionAdapter adapter, MctSelection selection)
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

    /**
     * Receives each user action from the rows: toggle changes, info taps and summary link taps.
     */
    public abstract interface OnItemListener
    {
      public abstract void onSelectionChanged(MctSelection selection);

      public abstract void onInfoClicked(MctSelection selection);

      public abstract void onSummaryClicked(MctSelection selection);
    }
}

/*
 * Binds an array of MctSelection items to list rows built from snt_content_item, keeping each
 * row's child views in a ViewHolder stored as the view tag. For each item, getView uses its
 * selectable and scanning flags, its count and size, and its key to choose whether a checkbox, a
 * thumbnail or a settings icon is shown and which one takes clicks. Clicks go through
 * bindClickListener, which either reports an info tap or flips the item's checked state in the
 * model and reports it to the OnItemListener. The package-visible selections array is read on
 * every call, and getSelectableItems filters it down to the items a user can check.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.ui.adapters.MctSelection.SelectionType;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;

import java.util.ArrayList;

public class SntContentAdapter extends BaseAdapter {

    /**
     * A null array counts as an empty list: getCount returns 0 and getItem returns null.
     */
    MctSelection[] selections = null;
    private final LayoutInflater inflater;
    /**
     * Compared case-insensitively with the default_category string when a row is first built, to
     * pick the checkbox drawable.
     */
    private final String category;
    final OnItemListener listener;
    Context context;

    /**
     * onInfoClick fires only for an image tap on the row named by info_item_name; onItemChecked
     * fires after the item's checked flag has already been flipped.
     */
    public interface OnItemListener {
        public void onInfoClick();
        public void onItemChecked(MctSelection item);
    }

    public SntContentAdapter(Context aContext, OnItemListener aListener, String aCategory) {
        listener = aListener;
        inflater = LayoutInflater.from(aContext);
        category = aCategory;
        context = aContext;
    }


    @Override
    public int getCount() {
        if (selections != null) {
            return selections.length;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (selections != null) {
            // When the array is set, position must be below getCount(), since the index is not
            // checked here.
            return selections[position];
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        try {
            // A recycled view without a ViewHolder tag is handled like a missing one, and a fresh
            // row is inflated.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                view = convertView = inflater.inflate(R.layout.snt_content_item, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.item_thumbnail);
                holder.title = (TextView) convertView.findViewById(R.id.item_title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.item_subtitle);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_progress);

                // Set only when a row is created; most branches below set the button drawable
                // again for each bound item, which replaces this choice.
                if (category
                        .equalsIgnoreCase(context.getResources().getString(R.string.default_category))) {

                    holder.checkBox.setButtonDrawable(R.drawable.checkbox_selector);
                }
                convertView.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // A position with no item leaves the row unbound, so a recycled view keeps what it
            // showed before.
            final MctSelection selection = (selections != null && selections.length > position) ? selections[position] : null;
            if (selection != null) {
                if (selection.isScanning() && holder.progressBar != null) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                }

                // Items that are neither selectable nor scanning get no checkbox listener;
                // otherwise the row loses its listener and the checkbox takes clicks.
                if (!selection.isSelectable() && !selection.isScanning()) {
                    holder.checkBox.setOnClickListener(null);
                    bindClickListener(view, selection);
                } else {
                    view.setOnClickListener(null);
                    // While scanning, the checkbox stays usable even with a count of 0; with
                    // nothing counted and no scan running, it is cleared and disabled.
                    if (selection.getCount() > 0 || selection.isScanning()) {
                        holder.checkBox.setEnabled(true);
                        holder.checkBox.setChecked(selection.isChecked());
                        bindClickListener(holder.checkBox, selection);
                    } else {
                        // nothing to select: disable the checkbox
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);

                    }
                }

                // populate the title or the subtitle
                if (selection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                    // Only the contacts.sync.nonTransferrable item uses the subtitle; every other
                    // item shows its text in the title, and the unused view is hidden with GONE.
                    bindSummary(holder.subtitle, selection);
                    holder.title.setVisibility(View.GONE);
                    holder.subtitle.setVisibility(View.VISIBLE);

                } else {
                    bindSummary(holder.title, selection);
                    holder.title.setVisibility(View.VISIBLE);
                    holder.subtitle.setVisibility(View.GONE);

                }

                if (!selection.isSelectable() && !selection.isScanning()) {
                    // display either the info or the transferred image

                    if (selection.getSelectionType() == SelectionType.INFO) {
                        holder.thumbnail.setImageResource(R.drawable.ic_info);
                    } else if (selection.getSelectionType() == SelectionType.TRANSFERRED) {
                        holder.thumbnail.setImageResource(R.drawable.ic_transferred);
                    }
                    // For this key the thumbnail takes the checkbox's place and gets the listener;
                    // because the item is neither selectable nor scanning, a tap only reaches
                    // onInfoClick when its name matches info_item_name.
                    if (selection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                        // show image in place of checkbox
                        holder.thumbnail.setVisibility(View.VISIBLE);
                        holder.thumbnail.setContentDescription(context.getResources().getString(R.string.non_transferrable_description));
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        // if user click on image
                        bindClickListener(holder.thumbnail, selection);
                    } else if (selection.getCount() <= 0 && selection.getSize() <= 0)
                    {
                        holder.thumbnail.setVisibility(View.INVISIBLE);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setEnabled(false);
                        holder.checkBox.setButtonDrawable(R.drawable.checkbox_disabled);
                    } else {
                        holder.thumbnail.setVisibility(View.INVISIBLE);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setButtonDrawable(R.drawable.checkbox_selector);
                    }
                } else {
                    // for all other checkbox we show just checkbox
                    holder.thumbnail.setVisibility(View.INVISIBLE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setButtonDrawable(R.drawable.checkbox_selector);
                    // if scanning still go with normal else check items count
                    if (!selection.isScanning() && selection.getCount() <= 0) {
                        // Not scanning and nothing counted: the disabled drawable and disabled
                        // state replace the selector set just above.
                        holder.checkBox.setButtonDrawable(R.drawable.checkbox_disabled);

                        holder.checkBox.setEnabled(false);
                    }

                    // show image in place of checkbox
                    if (selection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                        // Selectable or scanning items with this key also swap the checkbox for
                        // the thumbnail, and tapping it toggles the item through
                        // bindClickListener.
                        holder.thumbnail.setVisibility(View.VISIBLE);
                        holder.thumbnail.setContentDescription(context.getResources().getString(R.string.non_transferrable_description));
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        // if user click the image
                        bindClickListener(holder.thumbnail, selection);
                    }
                }

                holder.checkBox.setChecked(selection.isChecked());

                //Bind the accessibility label for each item to the checkbox
                final String countText = " (%s) ";
                // Example: an item named Photos with count 12 gives "Photos (12) ", followed by
                // the scanning_suffix string while scanning.
                String description = selection.getName() + String.format(countText, selection.getCount());
                if (selection.isScanning()) {
                    description += context.getResources().getString(R.string.scanning_suffix);
                }
                holder.checkBox.setContentDescription(description);

                // Hidden first so a recycled row does not keep the settings icon; only the
                // settings.sync item shows it and makes it clickable.
                holder.icon.setVisibility(View.GONE);

                if (selection.getKey().equalsIgnoreCase("settings.sync")) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setContentDescription(context.getResources().getString(R.string.settings_description));
                    bindClickListener(holder.icon, selection);
                }
                if (selection.getKey().equalsIgnoreCase("messages.sync")) {
                    if (ClientInventoryReceiver.isLargeScreen(context)) {
                        // On a large screen the messages item is reset in the model itself, so the
                        // change lasts beyond this row and affects getSelectableItems and later
                        // bindings; the checked state and description above were set before this
                        // reset.
                        selection.setChecked(false);
                        selection.setCount(0);
                        selection.setScanning(false);
                        // show a disabled checkbox instead of the image
                        holder.thumbnail.setVisibility(View.INVISIBLE);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setEnabled(false);
                        holder.checkBox.setButtonDrawable(R.drawable.checkbox_disabled);

                    }
                }
            }
        } catch (Exception ex) {
        }
        // After a fresh inflate, convertView holds the new row; an exception while binding is
        // swallowed, and the row is returned as far as it got bound.
        return convertView;

    }

    /**
     * Binds onClick action to given view.
     * Only checkbox and image views get a listener.
     *
     * @param view      view that needs click to be registered.
     * @param selection row representation.
     */
    private void bindClickListener(final View view, final MctSelection selection)
    {
        if (view != null) {
            if (view instanceof CheckBox || view instanceof ImageView) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Names are matched case-insensitively against string resources, so these
                        // checks depend on item names equal to the current resource text; the
                        // summary row ignores clicks.
                        if (selection.getName().equalsIgnoreCase(context.getResources().getString(R.string.summary_item_name))) {
                            // no action for this row
                        } else if (selection.getName().equalsIgnoreCase(context.getResources().getString(R.string.info_item_name)) && (view instanceof ImageView)) {
                            // Only an ImageView on the info row reports an info tap; a checkbox on
                            // that row falls through to the next test.
                            listener.onInfoClick();
                        } else if (selection.isSelectable() || selection.isScanning()) {
                            // set the value in the model class.
                            selection.setChecked(!selection.isChecked());

                            // set the value to checkbox.
                            if (view instanceof CheckBox) {
                                ((CheckBox) view).setChecked(selection.isChecked());

                            }

                            // A CheckBox has already toggled itself when onClick runs, so the box
                            // is set from the flipped model to keep the two equal; the listener
                            // then gets the updated item.
                            listener.onItemChecked(selection);
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks the text by item name: the summary item uses getSummaryTitle, the info item and a
     * scanning scanning_item_name item show the bare name, and all others add the count, as in
     * "Contacts (3) ". The plain text, plus scanning_suffix while scanning, becomes the content
     * description.
     */
    private void bindSummary(final TextView view, MctSelection selection)
    {

        SpanTokensHelper.enableLinkMovement(view);
        String text = null;
        if (selection.getName().equalsIgnoreCase(context.getResources().getString(R.string.summary_item_name))) {
            text = selection.getSummaryTitle(context);
        }
        else if (selection.getName().equalsIgnoreCase(context.getResources().getString(R.string.info_item_name))) {
            text = selection.getName();
        } else if (selection.getName().equalsIgnoreCase(context.getResources().getString(R.string.scanning_item_name)) && selection.isScanning()) {
            text = selection.getName();
        } else {
            final String countString = " (%s) ";
            text = selection.getName() + String.format(countString, selection.getCount());
        }

        // The text goes to SpanTokensHelper with the "##" token and four spans: link colour,
        // underline, bold, and a ClickableSpan whose onClick does nothing.
        CharSequence spannableText = SpanTokensHelper.applySpansBetweenTokens(text
                , "##",
                new ForegroundColorSpan(context.getResources().getColor(R.color.link_color)),
                new UnderlineSpan(), new StyleSpan(Typeface.BOLD)
                , new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                    }
                });


        String description = text;
        if (selection.isScanning()) {
            description += context.getResources().getString(R.string.scanning_suffix);
        }
        view.setText(spannableText);
        view.setContentDescription(description);
    }

    /**
     * Returns null when no array is set; otherwise returns a new array, possibly empty, of the
     * non-null items that are selectable or scanning, in list order.
     */
    public final MctSelection[] getSelectableItems()
    {
        MctSelection[] items = null;
        if (selections != null) {
            Log.d("ContentSelectionAdapter", "getItems()");

            ArrayList<MctSelection> selectables = new ArrayList<MctSelection>();
            for (int i = 0; i < getCount(); i++) {
                MctSelection prefItem = selections[i];
                if (prefItem != null) {
                    Log.d("ContentSelectionAdapter", "getItems(): item=" + prefItem.getName()
                            + ", selectable=" + (prefItem.isSelectable() ? "TRUE, adding..." : "NO"));

                    if (prefItem.isSelectable() || prefItem.isScanning()) {
                        selectables.add(prefItem);
                    }
                }
            }

            items = new MctSelection[selectables.size()];
            selectables.toArray(items);
        }
        return items;
    }



}

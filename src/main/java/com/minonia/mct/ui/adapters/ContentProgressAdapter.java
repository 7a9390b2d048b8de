/*
 * Shows one list row per ItemCategory with its transfer progress, driven by the counts each
 * category reports. getView reads a boolean resource to choose byte-based or file-based progress.
 * It then sets the label, the progress bar and the percentage text, and shows a looping spinner
 * for categories with no bytes done yet. The completed icon appears once either count is full, and
 * a second status icon is chosen from the error and completion counts. Icons and display names all
 * come from the Callback, and setItems swaps the backing array and asks the list to rebind.
 */
package com.minonia.mct.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.p2p.containers.ItemCategory;

/**
 * Array adapter for items and their progress
 */
public class ContentProgressAdapter extends BaseAdapter {

    /**
     * Backing array read by position; it must be non-null whenever the list asks for rows, because
     * getCount reads its length.
     */
    private      ItemCategory[] items;
    private final LayoutInflater        inflater;
    private final Callback callback;
    private Context context;

    /**
     * Replaces the whole array by reference and triggers a rebind of all visible rows.
     */
    public final void setItems(ItemCategory[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public static int maxProgress = 100;

    public static String defaultLabel = null;
    public static int    defaultMax   = 100;

    @SuppressWarnings("WeakerAccess")
    public ContentProgressAdapter(ItemCategory[] items, Context context, Callback callback) {
        this.callback = callback;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids follow array order and change when setItems reorders
        // items.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemCategory item = (ItemCategory) getItem(position);
        boolean completed = false;

        //noinspection ConstantConditions
        if (convertView == null) {
            // Only a new row is inflated; a recycled row keeps the visibility and images the
            // previous item left, so the steps below set them again.
            convertView = inflater.inflate(R.layout.mct_progress_item, null);
        }

        ImageView  iconView       = convertView.findViewById(R.id.q);
        ImageView  spinner        = convertView.findViewById(R.id.h);
        ImageView  totalsView     = convertView.findViewById(R.id.r);
        // Hidden up front; it is shown again at the end only if a status icon is chosen.
        totalsView.setVisibility(View.GONE);
        ProgressBar progressBar   = convertView.findViewById(R.id.L);
        // A fixed max of 100 makes every progress value below a percentage.
        progressBar.setMax(100);
        TextView   percentView    = convertView.findViewById(R.id.K);

        String label = "";

        //label with the total file count
        if (!item.getName().equalsIgnoreCase("settings.sync")&&!item.getName().equalsIgnoreCase("application_shortcuts.sync"))
            label = String.format("%d %s", item.getTotalFiles(), callback.getDisplayName(item.getName()));
        else
            label = String.format("%s", callback.getDisplayName(item.getName()));

        //the bool resource selects byte-based instead of file-based progress
        if (context.getResources().getBoolean(R.bool.c)) {
            // Byte mode: equal byte counts mark the row done, including a category with 0 of 0
            // bytes.
            if (item.getCompletedBytes() == item.getTotalBytes()) {
                completed = true;
            } else {
                iconView.setImageResource(callback.getCategoryIcon(item.getName()));
                // Once some bytes are done the label drops the file count; with none done, the
                // spinner stands in for the icon and percentage.
                if (item.getCompletedBytes() > 0) {
                    if (!item.getName().equalsIgnoreCase("settings.sync")&&!item.getName().equalsIgnoreCase("application_shortcuts.sync"))
                        label = String.format("%s", callback.getDisplayName(item.getName()));

                    // Bytes are known to differ here, so isComplete is true only when the file
                    // counts match, and the percentage is then left to the completion step below.
                    if (!isComplete(item)) {
                        // Example: 250 of 1000 bytes gives 0.25 × 100 = 25, shown as "25%";
                        // dividing as double keeps the fraction until the cast truncates.
                        int progress = (int) ((double) item.getCompletedBytes() / item.getTotalBytes() * 100);
                        progressBar.setProgress(progress);
                        percentView.setText(String.valueOf(progress) + "%");
                        percentView.setVisibility(View.VISIBLE);
                    }
                    iconView.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);

                } else {
                    progressBar.setProgress(0);
                    percentView.setVisibility(View.GONE);
                    startSpinner(spinner);
                    spinner.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                }
            }
        } else {
            // File mode: equal file counts mark the row done.
            if (item.getCompletedFiles() == item.getTotalFiles()) {
                completed = true;
            } else {
                iconView.setImageResource(callback.getCategoryIcon(item.getName()));

                // The bar shows files, but whether work has started is still judged by bytes.
                if (item.getCompletedBytes() > 0) {
                    if (!item.getName().equalsIgnoreCase("settings.sync")&&!item.getName().equalsIgnoreCase("application_shortcuts.sync"))
                        label = String.format("%d/%d %s", item.getCompletedFiles(), item.getTotalFiles(), callback.getDisplayName(item.getName()));

                    // Example: 3 of 8 files gives 37.5, truncated to 37.
                    progressBar.setProgress((int) ((double) item.getCompletedFiles() / item.getTotalFiles() * 100));
                    percentView.setVisibility(View.GONE);
                    iconView.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(0);
                    percentView.setVisibility(View.GONE);
                    startSpinner(spinner);
                    spinner.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                }
            }
        }

        // Either count matching overrides the mode result above, so a byte-mode row can turn
        // complete through matching file counts and vice versa; the label is rebuilt in the
        // current mode's format.
        if (isComplete(item)) {
            completed = true;

            if (item.getName().equalsIgnoreCase("settings.sync")||item.getName().equalsIgnoreCase("application_shortcuts.sync"))
                label = String.format("%s", callback.getDisplayName(item.getName()));
            else
                label = context.getResources().getBoolean(R.bool.c)
                    ? String.format("%d %s", item.getTotalFiles(), callback.getDisplayName(item.getName()))
                    : String.format("%d/%d %s", item.getCompletedFiles(), item.getTotalFiles(), callback.getDisplayName(item.getName()));
        }

        // Completion forces a full bar and the completed icon, replacing the spinner or partial
        // state set above.
        if (completed) {
            progressBar.setMax(100);
            progressBar.setProgress(100);
            percentView.setVisibility(View.GONE);
            iconView.setImageResource(callback.getCompletedIcon(item.getName()));
            iconView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        }

        TextView labelView = convertView.findViewById(R.id.s);
        labelView.setText(label);

        //progress status
        int drawable = 0;
        // Any failed file takes precedence over completion for the status icon.
        if (item.getErrorFiles() > 0) {
            drawable = callback.getErrorIcon();

        } else if (item.getTotalFiles() == (item.getCompletedFiles() + item.getErrorFiles())) {
            // Reached only with no errors, so this is the case where completed files equal total
            // files.
            drawable = callback.getCompleteIcon();

        } else if (item.getCompletedFiles() > 0) {
            // Partly done rows make sure the bar is visible.
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        // A drawable of 0 means no status; setting resource 0 below then clears the image.
        if (drawable == 0) {
            totalsView.setVisibility(View.GONE);
        } else {
            totalsView.setVisibility(View.VISIBLE);
        }

        totalsView.setImageResource(drawable);
        return convertView;
    }

    /**
     * True when either the file counts or the byte counts are equal, so a category with zero files
     * or zero bytes counts as complete.
     */
    private static boolean isComplete(ItemCategory item) {
        return (item.getCompletedFiles() == item.getTotalFiles())
                || (item.getCompletedBytes() == item.getTotalBytes());
    }

    /**
     * Sets the drawable as background and starts it looping; the cast assumes that resource is an
     * AnimationDrawable, and a null view is ignored.
     */
    private static void startSpinner(ImageView spinner) {
        if (spinner != null) {
            spinner.setBackgroundResource(R.drawable.p);
            AnimationDrawable anim = (AnimationDrawable) spinner.getBackground();
            anim.setOneShot(false);
            anim.start();
        }
    }

    /**
     * Supplies every icon resource and label the rows use; the per-category methods are keyed by
     * the category name.
     */
    public interface Callback {
        int getCategoryIcon(String type);
        int getCompletedIcon(String type);
        int getErrorIcon();
        int getCompleteIcon();
        String getDisplayName(String type);
    }
}

/*
 * Feeds an ExpandableListView from the groups list, where each group holds MctSelection child
 * rows. Group headers get an icon, a title, a subtitle from ICallback and an indicator icon,
 * styled with sizes and colors from the owning ContentListView. Each child row shows either a
 * checkbox or a status thumbnail. The adapter records in groupViews which recycled header view is
 * bound to which group position, so a checkbox click can rebind that group's header in place. The
 * fields are package-private and are read directly, for example by ContentListView when it looks
 * up groups on a click.
 */
package com.minonia.mct.ui.controls.content;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;

import java.util.List;

public class ContentListAdapter extends BaseExpandableListAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * Header view last bound to each group position, or null. It is indexed by group position, so
	 * it needs at least getGroupCount() slots or getGroupView throws
	 * ArrayIndexOutOfBoundsException.
	 */
	View[] groupViews;
	List<ContentListParent> groups;
	ICallback callback;
	ContentListView listView;

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChildren().size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Sizes and colors are set only when a header is inflated, because a recycled header
		// already carries them. After that, bindGroupView refreshes only the content.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.content_list_group, null);
			TextView title = ((TextView) convertView
					.findViewById(R.id.group_title));
			title.setTextSize(listView.getTitleTextSize());
			title.setTextColor(listView.getTitleColor());

			TextView subtitle = ((TextView) convertView
					.findViewById(R.id.group_subtitle));
			subtitle.setTextSize(listView.getSubtitleTextSize());
			subtitle.setTextColor(listView.getSubtitleColor());
		}

		ContentListParent group = bindGroupView(convertView, groupPosition);

		ImageView indicator = ((ImageView) convertView
				.findViewById(R.id.group_indicator));
		// A group flagged as childless shows the empty icon whatever isExpanded says; any other
		// group's icon follows its expanded state.
		indicator.setImageResource(!group.hasChildren() ? callback.getEmptyGroupIcon()
				: isExpanded ? callback.getExpandedGroupIcon() : callback.getCollapsedGroupIcon());

		// A recycled header may still be registered under its previous position, so that slot is
		// cleared first. Otherwise a later checkbox click in the old group would rebind a view
		// that now shows a different group.
		for (int i = 0; i < groupViews.length; i++)
			if (groupViews[i] == convertView)
				groupViews[i] = null;
		groupViews[groupPosition] = convertView;
		return convertView;
	}

	/**
	 * Writes a group's icon, title and current callback subtitle into a header view and returns
	 * the group. Click listeners call it again to refresh a header after a selection changes.
	 */
	final ContentListParent bindGroupView(View v, int groupPosition) {
		ContentListParent group = groups.get(groupPosition);

		ImageView icon = (ImageView) v.findViewById(R.id.group_icon);
		icon.setImageResource(group.getIconRes());

		TextView title = (TextView) v.findViewById(R.id.group_title);
		title.setText(group.getTitle());

		TextView subtitle = (TextView) v.findViewById(R.id.group_subtitle);
		subtitle.setText(callback.getGroupSubtitle());

		return group;
	}

	@SuppressWarnings("deprecation")
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A convertView without a ViewHolder tag is replaced by a freshly inflated row, whose
		// views are looked up once and cached in a new ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.content_list_child, null);

			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			viewHolder.thumbnail = (ImageView) convertView
					.findViewById(R.id.child_thumbnail);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.child_title);
			viewHolder.subtitle = (TextView) convertView
					.findViewById(R.id.child_subtitle);
			viewHolder.summary = (TextView) convertView
					.findViewById(R.id.child_summary);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.child_checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final MctSelection selection = groups.get(groupPosition)
				.getChildren().get(childPosition);

		// Rows that cannot be selected get the listener on the whole row. Selectable rows clear
		// any row listener left over from recycling and put the listener on the checkbox instead.
		// The checkbox state is synced first so a recycled box does not show the previous row's
		// value.
		if (!selection.isSelectable())
			setSelectionClickListener(convertView, selection, groupPosition);
		else {
			convertView.setOnClickListener(null);
			viewHolder.checkBox.setChecked(selection.isChecked());
			setSelectionClickListener(viewHolder.checkBox, selection,
					groupPosition);
		}

		viewHolder.icon.setImageResource(selection.getIcon());
		// NOT_FOUND rows put their summary in the subtitle field and hide the title; every other
		// type uses the title field.
		if (selection.getSelectionType() == MctSelection.SelectionType.NOT_FOUND) {
			setSummaryText(viewHolder.subtitle, selection);

			viewHolder.title.setVisibility(View.GONE);
			viewHolder.subtitle.setVisibility(View.VISIBLE);
		} else {
			setSummaryText(viewHolder.title, selection);

			viewHolder.title.setVisibility(View.VISIBLE);
			viewHolder.subtitle.setVisibility(View.GONE);
		}

		if (viewHolder.summary.getVisibility() == View.VISIBLE)
			viewHolder.summary.setText(selection.getSizeTime());

		if (!selection.isSelectable()) {
			if (selection.getSelectionType() == MctSelection.SelectionType.INFO)
				viewHolder.thumbnail.setImageResource(R.drawable.ic_info);
			else if (selection.getSelectionType() == MctSelection.SelectionType.TRANSFERRED)
				viewHolder.thumbnail.setImageResource(R.drawable.ic_transferred);
			viewHolder.thumbnail.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.thumbnail.setVisibility(View.INVISIBLE);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private void setSelectionClickListener(final View view,
			final MctSelection selection, final int position) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks change state only while the selection is selectable. The new checked
				// value goes to the model first and is then mirrored to the checkbox. Last, the
				// group header is rebound so its callback subtitle can reflect the change.
				if (selection.isSelectable()) {
					boolean selected = !selection.isChecked();

					selection.setChecked(selected);

					if (view instanceof CheckBox)
						((CheckBox) view).setChecked(selection.isChecked());

					if (groupViews[position] != null)
						bindGroupView(groupViews[position], position);
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void setSummaryText(TextView summaryField, MctSelection selection) {
		SpanTokensHelper.enableLinkMovement(summaryField);
		// The summary text is passed to SpanTokensHelper together with the "##" token and four
		// spans: link color, underline, bold and a clickable span.
		summaryField.setText(SpanTokensHelper.applySpansBetweenTokens(
				selection.getSummaryTitle(context),
				"##",
				new ForegroundColorSpan(context.getResources().getColor(R.color.summary_link)),
				new UnderlineSpan(),
				new StyleSpan(Typeface.BOLD),
				new ClickableSpan() {
					@Override
					public void onClick(View v) {
					}
				}));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildren().get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Example: with 3 groups, group 2 child 1 gives 2 * 3 + 1 = 7.
		return groupPosition * getGroupCount() + childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEmpty() {
		return groups.isEmpty();
	}

	/**
	 * Supplies the group indicator icons and the header subtitle. getGroupSubtitle is called on
	 * every header bind, including each rebind after a checkbox click.
	 */
	public interface ICallback {
		/**
		 * Returns drawable resource id that should be rendered for parent element
		 * which is opened.
		 */
		public int getExpandedGroupIcon();

		/**
		 * Returns drawable resource id that should be rendered for parent element
		 * which is closed.
		 */
		public int getCollapsedGroupIcon();

		/**
		 * Returns drawable resource id that should be rendered for parent element
		 * which does not have children.
		 */
		public int getEmptyGroupIcon();

		/**
		 * Returns dynamic text that should be rendered for the parent element as subtitle
		 */
		public String getGroupSubtitle();
	}
}

package com.minonia.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.minonia.common.components.android.uiwidgets.R;

/**
 * Title for dialogs
 */
public class DialogTitle extends FrameLayout
{
	/**
	 * Inflater for the layout.
	 */
	private final LayoutInflater inflater;

	/**
	 * Title view
	 */
	private final TextView titleView;

	/**
	 * Constructor
	 * @param context Context for layout inflation
	 * @param attrs Attributes
	 */
	public DialogTitle(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_title, null);

		titleView = (TextView) view.findViewById(R.id.dialog_title_text);
		addView(view);

		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DialogTitle);
		final String titleText = attributes.getString(R.styleable.DialogTitle_titleText);
		if(!TextUtils.isEmpty(titleText)) {
			// The cast picks the CharSequence overload rather than the String one.
			setTitle((CharSequence) titleText);
		}

		attributes.recycle();
	}

	/**
	 * Sets the title
	 * @param title Title to set
	 */
	public final void setTitle(String title)
	{
		titleView.setText(title);
	}

	/**
	 * Sets the title
	 * @param resId Resource id.
	 */
	public final void setTitle(int resId)
	{
		titleView.setText(resId);
	}

	/**
	 * Sets the title
	 * @param text Title to set
	 */
	public final void setTitle(CharSequence text) {
		titleView.setText(text);
	}
}

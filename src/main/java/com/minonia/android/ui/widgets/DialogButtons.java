package com.minonia.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.minonia.common.components.android.uiwidgets.R;

/**
 * Buttons for dialogs
 */
public class DialogButtons extends FrameLayout
{

	/**
	 * Inflater for the layout.
	 */
	private final LayoutInflater inflater;

	/**
	 * First button.
	 */
	private final Button firstButton;

	/**
	 * Second button.
	 */
	private final Button secondButton;

	/**
	 * Third button
	 */
	private final Button thirdButton;

	/**
	 * First divider
	 */
	private final View firstDivider;

	/**
	 * Second divider
	 */
	private final View secondDivider;

	/**
	 * Constructor
	 * @param context Context
	 * @param attrs Attributes
	 */
	public DialogButtons(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout root's own layout parameters are dropped; the
		// view is then added as this frame's only child.
		final View view = inflater.inflate(R.layout.dialog_buttons, null);

		firstButton = (Button) view.findViewById(R.id.first_button);
		secondButton = (Button) view.findViewById(R.id.second_button);
		thirdButton = (Button) view.findViewById(R.id.third_button);

		firstDivider = view.findViewById(R.id.first_divider);
		secondDivider = view.findViewById(R.id.second_divider);

		addView(view);

		// Load attributes
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DialogButtons);
		final String button1Text = attributes.getString(R.styleable.DialogButtons_firstButtonText);
		// A button with no text attribute is left as the layout defines it and gets no divider
		// update.
		if (!TextUtils.isEmpty(button1Text)) {
			setFirstButton(button1Text, null);
		}

		final String button2Text = attributes.getString(R.styleable.DialogButtons_secondButtonText);
		if (!TextUtils.isEmpty(button2Text)) {
			setSecondButton(button2Text, null);
		}

		final String button3Text = attributes.getString(R.styleable.DialogButtons_thirdButtonText);
		if (!TextUtils.isEmpty(button3Text)) {
			setThirdButton(button3Text, null);
		}

		// Enabled state defaults to true when the attribute is absent, and is applied whether or
		// not the button was given text.
		firstButton.setEnabled(attributes.getBoolean(R.styleable.DialogButtons_firstButtonEnabled, true));
		secondButton.setEnabled(attributes.getBoolean(R.styleable.DialogButtons_secondButtonEnabled, true));
		thirdButton.setEnabled(attributes.getBoolean(R.styleable.DialogButtons_thirdButtonEnabled, true));

		// The TypedArray is shared and must be recycled once every attribute has been read.
		attributes.recycle();
	}

	/**
	 * Common method for setting button attributes
	 * @param button Button to be setup.
	 * @param label Label to set
	 * @param listener Listener for button clicks.
	 */
	private void updateButton(Button button, CharSequence label, OnClickListener listener)
	{
		// Every call shows the button, so a null label still makes it visible; dividers are then
		// recomputed from all three buttons.
		button.setText(label);
		button.setVisibility(VISIBLE);
		// A null listener leaves the button clickable but with no action.
		button.setOnClickListener(listener);

		//showing or hiding the divider between first and second button
		if(firstButton.getVisibility()==VISIBLE && secondButton.getVisibility()==VISIBLE)
			firstDivider.setVisibility(VISIBLE);

		else
			firstDivider.setVisibility(GONE);

		//showing or hiding the divider between second and third button
		if(secondButton.getVisibility()==VISIBLE && thirdButton.getVisibility()==VISIBLE)
			secondDivider.setVisibility(VISIBLE);

		else
			secondDivider.setVisibility(GONE);

		//showing the divider between first and third button
		if(firstButton.getVisibility()==VISIBLE && secondButton.getVisibility()==GONE
				&& thirdButton.getVisibility()==VISIBLE)
			secondDivider.setVisibility(VISIBLE);

	}

	/**
	 * Sets the first button
	 * @param label Label to set
	 * @param clickListener Listener for button clicks.
	 */
	public final void setFirstButton(CharSequence label, OnClickListener clickListener)
	{
		updateButton(firstButton, label, clickListener);
	}

	/**
	 * Sets the second button.
	 * @param label Label to set.
	 * @param clickListener Listener for button clicks.
	 */
	public final void setSecondButton(CharSequence label, OnClickListener clickListener)
	{
		updateButton(secondButton, label, clickListener);
	}

	/**
	 * Sets the third button
	 * @param label Label to set
	 * @param clickListener Listener for button clicks.
	 */
	public final void setThirdButton(CharSequence label, OnClickListener clickListener)
	{
		updateButton(thirdButton, label, clickListener);
	}
}

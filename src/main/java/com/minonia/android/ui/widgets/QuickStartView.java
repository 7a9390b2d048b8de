package com.minonia.android.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Displays a welcome screen when first launching the app. Displays icons for actions.
 * 
 * <p>
 * Once the user taps the view it is removed and the hidden state is stored in the shared
 * preferences, so it is not shown again.
 * </p>
 * 
 */
public class QuickStartView extends FrameLayout implements View.OnClickListener {

    /**
     * Key stored in the preferences file named by prefsName. An absent key reads as 0, which means
     * show; STATUS_HIDDEN means the user has dismissed the view.
     */
    private static final String PREF_KEY = "quick_start_view_status";
    private static final int STATUS_HIDDEN = 1;

    private final String prefsName;

    /**
     * Applied to the attention child each time the layout is inflated.
     */
    private int visibility = View.VISIBLE;

    private final String firstText;
    private final String secondText;
    private final String thirdText;
    private final String fourthText;
    private final String fifthText;
    private final String sixthText;
    private final String seventhText;
    private final String eighthText;

    /**
     * Orientation at the last inflation. onLayout compares against it to rebuild when the device
     * rotates.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean added = false;
    
    /**
     * Basic constructor. Reads the preferences name and the texts from the attributes and adds
     * the quick start view if it has not been hidden before.
     * 
     * @param context
     *            The context for the view
     * @param attrs
     *            The attribute set
     */
    public QuickStartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
        		com.minonia.common.components.android.uiwidgets.R.styleable.H);
        // If the attribute is missing or empty, the key string itself is used as the preferences
        // file name.
        prefsName = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvPrefsName, PREF_KEY);

        firstText = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvFirstText, "");
        secondText = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvSecondText, "");
        thirdText = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvThirdText, "");
        fourthText = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvFourthText, "");
        fifthText = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvFifthText, "");
        sixthText = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvSixthText, "");
        seventhText = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvSeventhText, "");
        eighthText = readStringAttribute(a, 
        		com.minonia.common.components.android.uiwidgets.R.styleable.H_qsvEighthText, "");
        // Every attribute read must happen before recycle, because the TypedArray must not be used
        // afterwards.
        a.recycle();
        // The child is added during construction, before the view is attached to a window.
        addQuickStartView(context);
    }

    
    /**
     * Read attribute set from the XML XML layout file.
     * 
     * @param a
     * 			Typed Array containing values
     * @param prefName
     * 			Index of the item to read
     * @param defValue
     * 			Default value
     * @return
     * 			String value of the item
     */
    private static String readStringAttribute(final TypedArray a, final int prefName, final String defValue) {
        // getString gives null for an absent attribute. TextUtils.isEmpty treats null and ""
        // alike, so both return defValue.
        String value = a.getString(prefName);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return defValue;
    }
    
    /**
     * Set the text of a view identified by the id. For example, sets the text for the title of the quick start view. 
     * 
     * @param parentView
     * 			View containing the text view
     * @param textId 
     * 			ID of the text view to set text
     * @param textValue
     * 			Text to set
     */
    private static void setTextById(View parentView, int textId, String textValue) {
    	 // Ids not found in the inflated layout are skipped, so a layout may leave out any of the
    	 // text views.
    	 final TextView tv = (TextView) parentView.findViewById(textId);
         if (tv != null) {
             tv.setText(textValue);
         }
    }

    /**
     * Add the quick start view to its parent view if the quick start view has not been previously hidden. 
     * 
     * @param context
     *            The context for the view
     */
    private void addQuickStartView(final Context context) {
        final SharedPreferences prefs = getPrefs();
        final int status = prefs.getInt(PREF_KEY, 0);
        // Only 0 shows the view, so any stored nonzero value keeps it hidden.
        if (status == 0) {
        	
        	// Recorded before inflating so that later layout passes compare against the
        	// orientation this layout was built for.
        	orientation = getCurrentOrientation();
        	
    		final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// Inflated with no root, so the layout's root layout attributes are not applied.
    		// addView then uses FrameLayout's default params.
    		final View view = inflater.inflate(
    				com.minonia.common.components.android.uiwidgets.R.layout.quick_start_view, null);
    		
    		final View attentionView = view.findViewById(com.minonia.common.components.android.uiwidgets.R.id.z);
    		
    		// Any other value leaves the attention child as the layout inflated it.
    		switch (visibility) {
    		case View.GONE:
    			attentionView.setVisibility(View.GONE);
    			break;
    		case View.INVISIBLE:
    			attentionView.setVisibility(View.INVISIBLE);
    			break;
    		case View.VISIBLE:
    			attentionView.setVisibility(View.VISIBLE);
    			break;
    		default:
    		}
    		
    		// Tapping anywhere on the inflated layout dismisses it. onClick receives this child as
    		// v.
    		view.setOnClickListener(this);
   
    		setTextById(view, com.minonia.common.components.android.uiwidgets.R.id.A, firstText);
    		setTextById(view, com.minonia.common.components.android.uiwidgets.R.id.B, secondText);
    		setTextById(view, com.minonia.common.components.android.uiwidgets.R.id.C, thirdText);
    		setTextById(view, com.minonia.common.components.android.uiwidgets.R.id.D, fourthText);
    		setTextById(view, com.minonia.common.components.android.uiwidgets.R.id.x, fifthText);
    		setTextById(view, com.minonia.common.components.android.uiwidgets.R.id.y, sixthText);
    		setTextById(view, com.minonia.common.components.android.uiwidgets.R.id.v, seventhText);
    		setTextById(view, com.minonia.common.components.android.uiwidgets.R.id.w, eighthText);
    		
    		addView(view);
    		added = true;
        }
    }
    
    
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
        // There is nothing to rebuild once the child has been dismissed or was never added.
        if (getChildCount() == 0) {
        	return;
        }
        
    	final int prevOrientation = orientation;
    	final int newOrientation = getCurrentOrientation();
    	
    	// The rebuild updates orientation, so the next layout pass finds the values equal and does
    	// not rebuild again. addQuickStartView rereads the preferences, so a dismissed view stays
    	// gone.
    	if ( prevOrientation != newOrientation ) {
    		removeAllViews();
    		addQuickStartView(getContext());
    	}
    }
    
    
    /**
     * Get the current orientation. 
     * 
     * @return
     * 			The current orientation
     */
    private int getCurrentOrientation() {
    	int newOrientation = Configuration.ORIENTATION_UNDEFINED;
    	try {
    		// If this throws IllegalStateException, the orientation falls back to
    		// ORIENTATION_UNDEFINED.
    		newOrientation = getResources().getConfiguration().orientation;
    	} catch (IllegalStateException e) {
    	}
    	return newOrientation;
    }


    @Override
    public void onClick(final View v) {
    	// The child is removed first, so it disappears before the preference write.
    	removeView(v);
        
        // Mark in preferences that the view has been hidden
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(PREF_KEY, STATUS_HIDDEN);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }


	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This rebuilds for the new configuration and records the new orientation, so the
		// following onLayout does not rebuild a second time.
		final int childCount = getChildCount();
        if (childCount != 0) {
        	removeAllViews();
    		addQuickStartView(getContext());
        }
	}


    /**
     * Get the SharedPreferences for Quick Start View status.
     * 
     * @return 
     * 			The shared preferences for the Quick Start view
     */
    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}

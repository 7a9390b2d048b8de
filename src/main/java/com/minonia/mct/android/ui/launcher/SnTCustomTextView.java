/*
 * A TextView that reads the customFont attribute from XML and applies the matching Typeface from
 * Utils.loadFont; the constructor that takes only a Context gets no attributes and keeps the
 * default face.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bridato.syncdrive.android.launcher.R;

public class SnTCustomTextView extends TextView {


	public SnTCustomTextView(Context context) {
		super(context);
	}
	
	public SnTCustomTextView(Context context,AttributeSet attrs){
		super(context,attrs);
		applyCustomFont(attrs);
	}
	
	public SnTCustomTextView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		applyCustomFont(attrs);
	}

	
	private void applyCustomFont(AttributeSet attrs){
		if(attrs!=null){
			TypedArray ta = getContext().obtainStyledAttributes(attrs,R.styleable.SnTCustomTextView);

			String customFont = ta.getString(R.styleable.SnTCustomTextView_customFont);

			// A font that fails to load is printed and ignored, leaving the current typeface; the
			// TypedArray is recycled afterwards in both cases.
			try {
				Typeface tf = Utils.loadFont(getContext(), customFont);
				setTypeface(tf);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ta.recycle();
		}
		
	}
}

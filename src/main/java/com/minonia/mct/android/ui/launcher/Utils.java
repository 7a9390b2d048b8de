package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class Utils {


	//Array of custom fonts.
	private static final String[] FONT_NAMES = {"Roboto_Rg","Roboto_Md","Roboto_It"};

	//cache for storing loaded Typefaces for future calls
	private static HashMap<String,Typeface> fontCache = new HashMap<String,Typeface>();

	/**
	 * Returns a cached typeface when present; null is returned when nothing loads, and a null name
	 * throws inside the try and yields null.
	 */
	public static Typeface loadFont(Context context,String fontname){
		Typeface tf = null;
		try {
			//check in local cache first
			if(fontname != null && fontCache.containsKey(fontname))
				return fontCache.get(fontname);

			//Roboto fonts are created from the sans serif family, the array index being the style
			for(int i =0 ; i < FONT_NAMES.length;i++){
				if(fontname.equalsIgnoreCase(FONT_NAMES[i])){
					// The array index is used as the Typeface style: 0 normal, 1 bold, 2 italic.
					tf = Typeface.create(Typeface.SANS_SERIF,i);

					if(tf != null){
						// add to local cache
						fontCache.put(fontname, tf);
					}else{
						Log.d("getAppFont","could not create a styled SERIF font!!");
					}

					return tf;
				}
			}

			//font name is not found in the hardcoded array,check in assets font paths
			tf = Typeface.createFromAsset(context.getAssets(), "fonts/ATTAleckSans/" +fontname);

			if(tf != null){
				// add to local cache
				fontCache.put(fontname, tf);
				return tf;
			}
		} catch (Exception e) {

			Log.d("getAppFont","something went wrong...",e);
		}

		// Reached only when loading failed; tf is then null, or the uncached value from the failed
		// path.
		Log.d("getAppFont","could not find/load font="+fontname);
		return tf;
	}

}

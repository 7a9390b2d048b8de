package com.vallevel.tools.database;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;

/**
 * TQuerySelection: implements a build of a typical query selection.
 *   It has two objects:
 *     - A "selection" StringBuilder, which contains SQL selection command with "?" arguments.
 *     - An "args" array list of all matching arguments.
 */

public class TQuerySelection {
	private static final String TAG = "TQuerySelection - ";
	private static boolean LOCAL_DEBUG = CoreConfig.DEBUG ? false : false;

	public StringBuilder selection;
	public ArrayList<String> args;
	
	public TQuerySelection() {
		this.selection = new StringBuilder();
		this.args = new ArrayList<String>();
	}
	
	/**
	 * Adds selection text and args together, so the placeholders keep matching their args in
	 * order; null adds nothing.
	 */
	public void append(TQuerySelection qSelectExpr) {
		if (qSelectExpr != null) {
			this.selection.append(qSelectExpr.selection);
			this.args.addAll(qSelectExpr.args);
		}
	}
	
	public String[] getArgs() {
		String[] argsArray = new String[this.args.size()];
		this.args.toArray(argsArray);
		return argsArray;
	}

	@Override
	public String toString() {
		// Logs an error because callers should read selection and args instead of using the
		// object's string form.
		Log.e(CoreConfig.logTag, TAG + "Unexpected call to " + this.getClass().getSimpleName() + ".toString()");
		return super.toString();
	}
}

package com.bridato.syncdrive.android.ui.p2p.activities.util;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds activities weakly with a string tag, so grouping them does not keep them alive; entries
 * can turn null.
 */
public class ActivityHelper$ActivityGroup {

	@NonNull
	public List<Pair<WeakReference<Activity>, String>> activities = new ArrayList<>();

}

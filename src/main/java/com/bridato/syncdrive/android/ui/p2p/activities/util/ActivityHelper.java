/*
 * Static helpers that start another activity from a given one. The target is either brought to the
 * front if an instance already runs, optionally with extras, or reached by clearing the activities
 * stacked above it. A nested holder keeps weakly held activities paired with strings.
 */
package com.bridato.syncdrive.android.ui.p2p.activities.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityHelper {

	private ActivityHelper() {

	}

	// brings an already running instance of the activity to the front
	public static void launchActivity(@NonNull Activity activity, @NonNull Class<?> activityClazz) {
		Intent intent = new Intent(activity, activityClazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}

    public static void launchActivityWithExtras(@NonNull Activity activity, @NonNull Class<?> activityClazz, @NonNull Bundle extras) {
        Intent intent = new Intent(activity, activityClazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing instance of the
	 * target rather than moving it, so back navigation no longer returns to them.
	 */
	public static void launchActivityClearTop(@NonNull Activity activity, @NonNull Class<?> activityClazz) {
		Intent intent = new Intent(activity, activityClazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}


	public static class ActivityGroup {

		/**
		 * Weak references let the listed activities be garbage collected, so get() on any entry
		 * may return null once its activity is gone.
		 */
		@NonNull
		public List<Pair<WeakReference<Activity>, String>> activities = new ArrayList<>();

	}
}

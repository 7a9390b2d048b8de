/*
 * Shows an AnimatedDropsDrawable built from three decoded drawable resources, a resource colour
 * and the display density, and lets callers stop it or read its height.
 */
package com.minonia.mct.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.minonia.mct.sdk.R;

public class AnimatedView extends ImageView {

	AnimatedDropsDrawable drawable;
	private int delay;
	private Handler handler;

	public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedView(Context context) {
		super(context);
	}

	public final void start(int duration) {
		handler = new Handler(Looper.getMainLooper());
		// 1000 ms between frames, so one 57-frame cycle takes at least 57 seconds.
		delay = 1000;
		final Bitmap left = BitmapFactory.decodeResource(getResources(), R.drawable.l);
		final Bitmap right = BitmapFactory.decodeResource(getResources(), R.drawable.m);
		final Bitmap base = BitmapFactory.decodeResource(getResources(), R.drawable.k);
		final int color = getResources().getColor(R.color.b);
		final float scale = getResources().getDisplayMetrics().density;
		drawable = new AnimatedDropsDrawable(left, right, base, delay, color, scale);
		// setImageDrawable runs on the UI thread on a later loop pass, and the draw that follows
		// starts the drawable's self-reposting frames.
		handler.post(new Runnable() {
			public void run() {
				setImageDrawable(drawable);
			}
		});
	}
	
	/**
	 * Does nothing before start; after it, the drawable stops reposting once its next draw has
	 * run.
	 */
	public final void stop() {
		if (drawable != null) {
			drawable.stop();
		}
	}

	/**
	 * Requires start first, since drawable stays null until then.
	 */
	public final int getTotalHeight() {
		return drawable.getTotalHeight();
	}
}

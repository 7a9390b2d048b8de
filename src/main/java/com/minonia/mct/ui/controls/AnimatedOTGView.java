/*
 * Shows an AnimatedOTGDropsDrawable built from four decoded drawable resources, a resource colour
 * and the display density used as its scale.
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

public class AnimatedOTGView extends ImageView {

	AnimatedOTGDropsDrawable drawable;
	private int delay;
	private Handler handler;

	public AnimatedOTGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AnimatedOTGView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedOTGView(Context context) {
		super(context);
	}

	/**
	 * Each call decodes fresh bitmaps and builds a new drawable, replacing the one held before.
	 */
	public final void start(int duration) {
		handler = new Handler(Looper.getMainLooper());
		delay = 100;
		final Bitmap left = BitmapFactory.decodeResource(getResources(), R.drawable.l);
		final Bitmap right = BitmapFactory.decodeResource(getResources(), R.drawable.m);
		final Bitmap base = BitmapFactory.decodeResource(getResources(), R.drawable.i);
		final Bitmap stem = BitmapFactory.decodeResource(getResources(), R.drawable.j);
		final int color = getResources().getColor(R.color.b);
		// Density becomes the drawable's scale, so its pixel offsets such as 60*scale grow with
		// screen density.
		final float scale = getResources().getDisplayMetrics().density;
		drawable = new AnimatedOTGDropsDrawable(left, right, base, stem, delay, color, scale);
		// setImageDrawable runs through a main-looper post, so it happens on the UI thread on a
		// later loop pass.
		handler.post(new Runnable() {
			public void run() {
				setImageDrawable(drawable);
			}
		});
	}
}

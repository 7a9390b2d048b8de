/*
 * Holds an app's package name, short label and PNG icon as NpValues entries, plus a selection flag
 * kept only in the field and so absent from toJson output.
 */
package com.minonia.p2p.containers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class ApplicationShortcut extends NpValues {

	private boolean selected;
	private BitmapFactory.Options decodeOptions;

	public ApplicationShortcut() {
		super();
	}

	public ApplicationShortcut(String packageName, String shortLabel,
			Drawable drawable, int maxWidthOrHeight) {
		this();
		putString("package_name", packageName);
		putString("short_label", shortLabel);
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap;
		try {
			// Intrinsic size is kept only when both sides are positive and within the limit;
			// otherwise a square of the limit is used, so with a limit of 48 a 96x64 drawable is
			// drawn stretched into 48x48.
			if (width > 0 && height > 0 && width <= maxWidthOrHeight
					&& height <= maxWidthOrHeight) {
				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
			} else {
				bitmap = Bitmap.createBitmap(maxWidthOrHeight,
						maxWidthOrHeight, Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			putBytes("apps_icon", bos.toByteArray());
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		selected = false;

	}

	public final Bitmap getIcon() {
		byte[] img = getBytes("apps_icon");
		return BitmapFactory.decodeByteArray(img, 0, img.length, decodeOptions);
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

}

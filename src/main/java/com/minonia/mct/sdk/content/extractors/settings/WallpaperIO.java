package com.minonia.mct.sdk.content.extractors.settings;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.WallPapers;
import com.minonia.p2p.containers.settings.Wallpaper;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The home screen wallpaper, carried as a PNG.
 */
public class WallpaperIO extends SettingsIO {

    private final WallPapers wallPapers;

    public WallpaperIO(Context context) {
        this(context, new WallPapers());
    }

    public WallpaperIO(Context context, WallPapers wallPapers) {
        super(context);
        if (wallPapers == null) {
            throw new IllegalArgumentException("wallpapers can't be null");
        }
        this.wallPapers = wallPapers;
    }

    @Override
    public final void extractSettings(ContentProgress progress) {
        try {
            Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
            if (drawable == null) {
                return;
            }
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                int width = Math.max(1, drawable.getIntrinsicWidth());
                int height = Math.max(1, drawable.getIntrinsicHeight());
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            wallPapers.getItems().add(new Wallpaper("wallpaper.png", "image/png", bitmap.getWidth(), bitmap.getHeight(), out.toByteArray()));
            progress.onItemInfo(getCategoryName(), new ProgressInfo(1, 1));
            progress.onItemProgress(getCategoryName(), 1);
        } catch (Exception e) {
            progress.onItemError(getCategoryName(), e);
        }
    }

    @Override
    public final void restoreSettings(ContentProgress progress) {
        List<Wallpaper> list = wallPapers.getItems();
        for (Wallpaper wallpaper : list) {
            try {
                byte[] pixels = wallpaper.getBytes("pixels");
                if (pixels == null) {
                    continue;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
                if (bitmap != null) {
                    WallpaperManager.getInstance(context).setBitmap(bitmap);
                }
            } catch (Exception e) {
                progress.onItemError(getCategoryName(), e);
            }
        }
        progress.onItemProgress(getCategoryName(), list.size());
    }

    @Override
    public final String getCategoryName() {
        return "wallpapers";
    }

    public final WallPapers getWallpaper() {
        return wallPapers;
    }
}

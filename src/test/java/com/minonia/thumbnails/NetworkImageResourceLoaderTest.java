package com.minonia.thumbnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.minonia.containers.DescriptionItem;
import com.minonia.util.LogImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkImageResourceLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private byte[] png;
    private byte[] rotatedJpeg;

    private static byte[] image(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    // An EXIF block (big endian) whose orientation tag says "rotate 90", put after the JPEG's SOI.
    private static byte[] withOrientation6(byte[] jpeg) {
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        byte[] result = new byte[jpeg.length + app1.length];
        System.arraycopy(jpeg, 0, result, 0, 2);
        System.arraycopy(app1, 0, result, 2, app1.length);
        System.arraycopy(jpeg, 2, result, 2 + app1.length, jpeg.length - 2);
        return result;
    }

    @Before
    public void startServer() throws IOException {
        png = image("png", 64, 32);
        rotatedJpeg = withOrientation6(image("jpg", 64, 32));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestURI().getPath().endsWith(".jpg") ? rotatedJpeg : png;
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ThumbnailCacheManager.Downloader downloader(final String path) {
        return new ThumbnailCacheManager.Downloader() {
            public InputStream openStream() throws ThumbnailModelException {
                if (path == null) {
                    return null;
                }
                try {
                    return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openStream();
                } catch (IOException e) {
                    throw new ThumbnailModelException("download failed", e);
                }
            }

            public DescriptionItem getDescriptionItem() {
                return null;
            }

            public DescriptionItem getFallbackDescriptionItem() {
                return null;
            }
        };
    }

    private static BitmapRecyclar noRecycling() {
        return new BitmapRecyclar() {
            public void recycleBitmap(Bitmap bitmap) {
            }

            public Bitmap obtainBitmap() {
                return null;
            }

            public int getRecycleWidth() {
                return 0;
            }
        };
    }

    @Test
    public void remoteImageIsDecodedAndRotatedByItsExif() throws Exception {
        NetworkImageResourceLoader loader = new NetworkImageResourceLoader(new ThumbnailCachingConfig(64, 64),
                downloader("/thumb.png"), new LogImpl(), noRecycling());
        Bitmap bitmap = loader.loadBitmap("k", 64, 64, -1, -1);
        assertNotNull(bitmap);
        assertEquals(64, loader.getWidth());
        assertEquals(32, loader.getHeight());

        NetworkImageResourceLoader rotated = new NetworkImageResourceLoader(new ThumbnailCachingConfig(64, 64),
                downloader("/photo.jpg"), new LogImpl(), noRecycling());
        assertNotNull(rotated.loadBitmap("k", 64, 64, -1, -1));
        assertEquals(32, rotated.getWidth());
        assertEquals(64, rotated.getHeight());
    }

    @Test
    public void noStreamGivesNoBitmap() throws Exception {
        NetworkImageResourceLoader loader = new NetworkImageResourceLoader(new ThumbnailCachingConfig(64, 64),
                downloader(null), new LogImpl(), noRecycling());
        assertNull(loader.loadBitmap("k", 64, 64, -1, -1));
    }

    @Test
    public void aLocalPictureIsSizedAndDecoded() throws Exception {
        File file = folder.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png);
        out.close();
        PictureHelper helper = new PictureHelper(new LogImpl());

        int[] size = helper.readImageSize(file.getPath(), null);
        assertEquals(64, size[0]);
        assertEquals(32, size[1]);
        assertNotNull(helper.createPicture(file.getPath(), 32, 16, false, false));
    }

    @Test
    public void aBitmapPutInTheFileCacheIsLoadedBack() throws Exception {
        FileBitmapCache.ImageCacheParams params = new FileBitmapCache.ImageCacheParams();
        params.cacheRoot = folder.newFolder("thumbs");
        params.maxSize = 1024 * 1024;
        params.compressFormat = Bitmap.CompressFormat.PNG;
        params.compressQuality = 100;
        params.diskCacheEnabled = true;
        FileBitmapCache cache = new FileBitmapCache(new LogImpl(), null, params, noRecycling());

        // the first read opens the cache; a write goes to an open one
        assertNull(cache.loadDrawable("k", false, 0));
        cache.putBitmap("k", Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), 0, false);
        BitmapDrawable drawable = cache.loadDrawable("k", false, 0);
        assertNotNull(drawable);
        assertEquals(8, drawable.getBitmap().getWidth());
        assertNotNull(cache.getReusableBitmapDrawable("k", null));
    }
}

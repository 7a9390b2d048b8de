/*
 * Downloads a remote file over HTTP to the temp directory path joined with the file's object id.
 * doTransfer() refuses targets that resolve outside the temp dir. It then sends a GET with the
 * configured headers and an Authorization header built from the current token, and streams the
 * body to disk in 32 KB reads with progress reports. The local path is returned only when the byte
 * count equals the expected size; any other outcome deletes the partial file. cancel() sets a
 * volatile flag read by the loop and cancels the in-flight call, and toFile() turns the returned
 * path into a sized File.
 */
package com.minonia.mct.sdk.transfer.dv.operations;



import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DownloadTransferOperation extends TransferOperation {

    /**
     * Reused for every read of the response body.
     */
    private final byte[] buffer = new byte[1024 * 32];

    /**
     * volatile because cancel() can run on another thread while the read loop is polling this
     * flag.
     */
    private volatile boolean cancelled = false;

    private Call call = null;

    public DownloadTransferOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api) {
        super(log, configuration, authHelper, api);
    }

    @Override
    protected final File toFile(Object result) {
        File f = null;

        if (result instanceof String) {
            String resultStr = (String) result;
            if (!TextUtils.isEmpty(resultStr)) {
                f = new File(resultStr);
                try {
                    f.setSize(new java.io.File(f.getObjId()).length());
                } catch (Exception e) {
                }
            }
        }

        return f;
    }

    @Override
    public final void cancel() {
        this.cancelled = true;

        if (call != null) {
            log.debug("TransferOperation", "Downloads, cancelTransfer");
            call.cancel();
            call = null;
        }
    }

    @Override
    protected final Object doTransfer(File file, RemoteStorageManager.TransferCallback callback) throws RemoteStorageManager.RemoteStorageManagerException, AuthenticationException {
        Object res = null;

        String tmpDir = this.configuration.getTempDir().getAbsolutePath();
        // The trailing slash is dropped so that joining with the object id does not double it,
        // e.g. "/cache/tmp/" plus "/docs/a.pdf" gives "/cache/tmp/docs/a.pdf".
        if (tmpDir.endsWith("/")) {
            tmpDir = tmpDir.substring(0, tmpDir.length() - 1);
        }

        String localFilePath = tmpDir + file.getObjId();

        // Object ids containing ".." segments could resolve outside tmpDir; such downloads return
        // null before any request is made.
        if (!isInsideDirectory(tmpDir, localFilePath)) {
            log.debug("TransferOperation", "Download path outside of temp dir: %s", localFilePath);
            return null;
        }

        log.debug("TransferOperation", "Downloads: localFilePath=%s", localFilePath);

        progress.setTotal(file.getSize());

        // The file must be a CloudFile, because the download URL comes from it.
        String downloadUrl = ((CloudFile) file).getDownloadUrl();

        Request.Builder requestBuilder = new Request.Builder().url(downloadUrl);
        Set<Map.Entry<String, String>> headers = configuration.getHeaders().entrySet();
        for (Map.Entry<String, String> entry : headers) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }
        requestBuilder.addHeader("Authorization", configuration.buildAuthorization(authHelper.getToken().getToken()));
        Request request = requestBuilder.build();

        // A fresh client is made for each download, with 120-second connect, read and write
        // timeouts.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(120L, TimeUnit.SECONDS);
        client.setReadTimeout(120L, TimeUnit.SECONDS);
        client.setWriteTimeout(120L, TimeUnit.SECONDS);

        Response response = null;

        try {
            notifyProgress(0);
            log.debug("TransferOperation", "Executing download request for URL %s", downloadUrl);
            call = client.newCall(request);
            // A failed or cancelled execute leaves response null, so statusCode becomes -1 and the
            // unsupported-status branch is taken.
            response = call.execute();
            log.debug("TransferOperation", "Download request executed.");
        } catch (IOException e) {
            log.debug("TransferOperation", "Executing download request failed.");
        }

        int statusCode = response == null ? -1 : response.code();

        if (statusCode == 403 || statusCode == 401) {
            throw new AuthenticationException("Authentication Error in downloads");
        } else if (statusCode == 200) {
            java.io.File localFile = new java.io.File(localFilePath);
            // Any stale file at the target is removed before writing begins.
            if (localFile.exists()) {
                localFile.delete();
            }

            // The parent directory is everything before the last separator, and it is created when
            // it is missing.
            String tmpDirName = localFilePath.substring(0, localFilePath.lastIndexOf(java.io.File.separator));

            java.io.File localDir = new java.io.File(tmpDirName);
            if (!localDir.exists()) {
                localDir.mkdirs();
            }
            if (localDir.exists() && localDir.isDirectory()) {
                FileOutputStream outStream = null;
                try {
                    localFile = new java.io.File(localFilePath);
                    outStream = new FileOutputStream(localFile);

                    final ResponseBody body = response == null ? null : response.body();
                    final InputStream in = body == null ? null : body.byteStream();
                    if (in != null) {
                        try {
                            long bytesTransferred = 0;

                            // A read of 0 just loops again, and end of stream (-1) ends the loop.
                            // The path is kept only when the total matches file.getSize(): e.g.
                            // 998 of 1000 expected bytes leaves res null. Cancelling also leaves
                            // res null.
                            while (!cancelled) {
                                int cnt = in.read(buffer);
                                if (cnt == 0) {
                                    log.debug("TransferOperation", "cnt==0, continue loop");
                                } else if (cnt < 0) {
                                    log.debug("TransferOperation", "cnt<0, break loop");
                                    if (bytesTransferred == file.getSize()) {
                                        res = localFilePath;
                                        log.debug("TransferOperation", "Download result set to %s", res);
                                    } else {
                                        log.debug("TransferOperation", "bytesTransferred!=file.getSize()! %d vs %d", bytesTransferred, file.getSize());
                                    }
                                    break;
                                } else {
                                    log.debug("TransferOperation", "cnt==%d, write to file, continue loop", cnt);
                                    outStream.write(buffer, 0, cnt);
                                    bytesTransferred += cnt;
                                    notifyProgress(bytesTransferred);
                                }
                            }
                        } catch (IOException e) {
                            // res is null
                        } finally {
                            // The input is closed even after a read or write failure; an error
                            // while closing is ignored.
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                    } else {
                        log.debug("TransferOperation", "Null input stream in download (bodyIsNull==%b, responseIsNull==%b, statusCode=%d)", body == null, response == null, statusCode);
                    }
                } catch (FileNotFoundException e) {
                    log.debug("TransferOperation", "Could not create FileOutputStream for %s", localFilePath);
                } catch (IOException e) {
                    // OkHttp 2's ResponseBody.byteStream() can fail to open the body; res stays null
                    log.debug("TransferOperation", "Could not open the download body for %s", localFilePath);
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                log.debug("TransferOperation", "Could not create directory: %s", tmpDirName);
            }
        } else {
            log.debug("TransferOperation", "Unsupported status code in downloads: %d", statusCode);
        }

        // Every failure path, including cancellation, a size mismatch and a bad status, leaves res
        // null, so any partial file is deleted here.
        if (res == null) {
            java.io.File localFile = new java.io.File(localFilePath);
            if (localFile.exists()) {
                localFile.delete();
            }
        }

        return res;
    }

    /**
     * Both paths are compared in canonical form, with a separator appended to the base so that
     * "/cache/tmp2/x" is not taken as inside "/cache/tmp". An empty dir means the root, and a
     * canonicalization error counts as outside.
     */
    private static boolean isInsideDirectory(String dir, String path) {
        try {
            String base = new java.io.File(dir.isEmpty() ? java.io.File.separator : dir).getCanonicalPath();
            String target = new java.io.File(path).getCanonicalPath();
            String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The weak reference is read once into a local variable. If the callback is gone, the progress
     * value is still recorded but no one is notified.
     */
    private void notifyProgress(long bytesTransferred) {
        log.debug("TransferOperation", "Downloads, bytesTransferred=%d (total=%d)", bytesTransferred, progress.getTotal());
        WeakReference<RemoteStorageManager.TransferCallback> callbackRef = this.callbackRef;
        RemoteStorageManager.TransferCallback callback = callbackRef == null ? null : callbackRef.get();
        progress.setTransferred(bytesTransferred);
        if (callback != null) {
            callback.onProgress(progress);
        }
    }
}

/*
 * Uploads one local file to the DV service as a multipart request with two parts: an XML
 * descriptor (name, parent path, size, checksum, MIME type) and the file content, streamed in 4 KB
 * chunks. perform() builds both parts, resets the progress total and the cancelled flag, then
 * sends them through api.queryFiles and returns the parsed Files, or null on an encoding error or
 * a non-auth HTTP error. cancel() sets the flag that the content write loop checks between chunks.
 * createResult() turns the response into a File whose id is the first entry's "file" link.
 */
package com.minonia.mct.sdk.transfer.dv.operations;


import com.minonia.mct.sdk.Utilities;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.mct.sdk.transfer.dv.model.Files;
import com.minonia.mct.sdk.transfer.dv.model.Link;
import com.minonia.mct.utils.Security;
import com.minonia.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedOutput;

public class CreateSingleFileOperation extends CreateFileOperation {

    private final Security security = new Security(log);

    public CreateSingleFileOperation(File file, RemoteStorageManager.TransferCallback callback, Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api) {
        super(file, callback, log, configuration, authHelper, api);
    }

    @Override
    public final Object perform() throws AuthenticationException {
        Object res = null;

        java.io.File file = new java.io.File(this.file.getObjId());
        // The checksum of the whole local file goes both into the XML and into the name of the
        // content part; when computeChecksum returns null, an empty string is used in both places.
        byte[] data = security.computeChecksum(file.getAbsolutePath(), -1, -1);
        String checksum = data != null ? Security.checksumToString(data) : "";

        try {
            // Passes each running byte total from the content write loop on to notifyProgress
            // while the request body is being written.
            final TypedFileProgressListener listener = new TypedFileProgressListener() {
                @Override
                public final void onProgress(long l) {
                    notifyProgress(l);
                }
            };

            final String name;
            String parentPath;

            // A marker in the file name uploads the file to the root folder, under the name without the marker
            boolean isRefreshToken = file.getName().contains("9c892fbd-8cac-4476-adfa-11799eac6ba9");
            if(isRefreshToken) {
                name = file.getName().replace("9c892fbd-8cac-4476-adfa-11799eac6ba9", "");
                parentPath = "/";
            }
            else {
                name = file.getName();
                // Otherwise the parent path is the local absolute path with its last separator and
                // name cut off, e.g. "/data/in/a.txt" gives "/data/in"; a path with no separator
                // is kept whole.
                parentPath = file.getAbsolutePath();
                int delim = parentPath.lastIndexOf(java.io.File.separator);
                if (delim >= 0) {
                    parentPath = parentPath.substring(0, delim);
                }
            }

            log.debug("CreateSingleFileOperation", "parentPath=%s", parentPath);

            MultipartTypedOutput mo = new MultipartTypedOutput();

            // Name, parent path and MIME type are XML-escaped before they are inserted, so
            // characters like '<' or '&' in a file name appear as entities in the document.
            final String xmlStr = String.format("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
                    "<files xmlns=\"http://dv.example/ns/1.0\">\n" +
                    "  <file>\n" +
                    "    <name>%s</name>\n" +
                    "    <parentPath>%s</parentPath>\n" +
                    "    <size>%d</size>\n" +
                    "    <checksum>%s</checksum>\n" +
                    "    <systemAttribute name=\"Mime-Type\">%s</systemAttribute>\n" +
                    "  </file>\n" +
                    "</files>", escapeXml(name), escapeXml(parentPath), file.length(), checksum, escapeXml(Utilities.getMimeType(file)));

            // Encoding once here fixes the byte array that both length() and writeTo() use, so the
            // declared part length matches the bytes written.
            final byte[] xmlBytes = xmlStr.getBytes("UTF-8");

            TypedOutput xmlTypedOutput = new TypedOutput() {
                @Override
                public String fileName() {
                    return String.format("%s.xml", name);
                }

                @Override
                public String mimeType() {
                    return "application/vnd.example.dv-1.11+xml";
                }

                @Override
                public long length() {
                    return xmlBytes.length;
                }

                @Override
                public void writeTo(OutputStream out) throws IOException {
                    out.write(xmlBytes);
                }
            };
            // The descriptor is added before the content part, so it comes first in the body.
            mo.addPart("files", xmlTypedOutput);

            TypedFile typedFile = new TypedFile("application/octet-stream", file) {
                @Override
                public void writeTo(OutputStream out) throws IOException {
                    byte[] bytes = new byte[1024 * 4];
                    FileInputStream in = new FileInputStream(file);
                    try {
                        long total = 0;

                        // Reads until end of file or until cancel() sets cancelled; the listener
                        // gets the running total, e.g. a 10000-byte file reports 4096, 8192, then
                        // 10000.
                        while (!cancelled) {
                            int count = in.read(bytes);
                            if (count == -1) {
                                break;
                            } else {
                                out.write(bytes, 0, count);
                                total += count;
                                listener.onProgress(total);
                            }
                        }
                    } finally {
                        in.close();
                    }
                }

                @Override
                public String fileName() {
                    return name;
                }
            };
            mo.addPart(checksum, typedFile);

            log.debug("CreateSingleFileOperation", "Uploads: localFilePath=%s", file.getAbsolutePath());

            progress.setTotal(file.length());
            notifyProgress(0);
            // cancelled is reset right before the request, so a cancel() made before this point
            // does not stop the upload.
            cancelled = false;

            // The parts, including the file read loop, are written during this call; the returned
            // Files becomes the result.
            Files response = api.queryFiles(mo);
            res = response;

        } catch (UnsupportedEncodingException e) {
            log.debug("CreateSingleFileOperation", "ERROR", e);
        } catch (RetrofitError e) {
            // Only 401 and 403 become AuthenticationException; other statuses are logged and null
            // is returned, and an error with no response returns null without logging.
            Response response = e.getResponse();
            if (response != null) {
                int statusCode = response.getStatus();
                log.error("CreateSingleFileOperation", "Error: execute(), status: %d, reason: %s", statusCode, response.getReason());

                if (statusCode == 403 || statusCode == 401) {
                    throw new AuthenticationException("Received 401 or 403");
                }

                log.debug("CreateSingleFileOperation", "ERROR ignored error: %s", e);
            }
        } finally {
            // Runs on every exit, the authentication throw included, so the callback reference is
            // always cleared after perform().
            callbackRef = null;
        }
        return res;
    }

    /**
     * Returns the href of the first link whose rel equals key, or null when the file has no links
     * or none of them matches.
     */
    private static String findLinkValue(com.minonia.mct.sdk.transfer.dv.model.File f, String key) {
        if (f.links != null) {
            for (Link l : f.links) {
                if (key.equals(l.rel)) {
                    return l.href;
                }
            }
        }
        return null;
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // & is replaced first so that the ampersands of the entities added next are not escaped
        // again; e.g. "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public final void cancel() {
        // Only raises the flag; the content write loop sees it before its next read.
        cancelled = true;
    }

    @Override
    public final com.minonia.mct.sdk.transfer.File createResult(Object result) {
        com.minonia.mct.sdk.transfer.File file = null;

        // Yields null unless result is a Files with at least one entry; only the first entry is
        // used, and the File id is null if that entry has no "file" link.
        if (result instanceof Files) {
            Files files = (Files) result;
            if (files != null && files.fileList != null && files.fileList.size() > 0) {
                file = new com.minonia.mct.sdk.transfer.File(findLinkValue(files.fileList.get(0), "file"));
            }
        }

        return file;
    }

    /**
     * Receives the cumulative number of bytes written by the content write loop.
     */
    public interface TypedFileProgressListener {
        void onProgress(long l);
    }
}

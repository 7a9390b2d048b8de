/*
 * Supplies the DV client's settings: the endpoint from the dv_api_url string, appCode as the
 * repository name, a fixed set of request headers, a staging directory and the Authorization
 * header format. getHeaders builds a new map on each call, so a caller can change it without
 * affecting later calls.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.os.Environment;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.mct.utils.MctUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the {@link DvConfiguration} interface that provides configuration
 * to the DV client.
 *
 */
public class TMODvConfiguration implements DvConfiguration {

    private final String appName = "MCT";
    private String appCode = "MCT";
    private final Context context;

    public TMODvConfiguration(Context aContext) {
        context = aContext;
    }


    @Override
    public final String getEndpoint() {
        // Endpoint of the DV service.
        return context.getString(R.string.dv_api_url);
    }

    @Override
    public final String getRepositoryName() {
        return appCode;
    }

    @Override
    public final Map<String, String> getHeaders() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("X-Client-Platform", "HANDSET");
        map.put("X-Client-Identifier", "samsung/Galaxy Nexus");
        map.put("User-Agent", "MCT/15.1.3-SNAPSHOT (en_US; Android 4.3) samsung/Galaxy Nexus");
        map.put("Accept", "application/vnd.bridato.dv-1.0+xml");
        return map;
    }

    @Override
    public final File getTempDir() {
        // Return the directory to be used for the staging of temporary files.
        String appLabel = MctUtils.getAppLabel(context);
        // First choice is a folder named after the app label at the external storage root. If it
        // cannot be created, the same folder under the public Downloads directory is tried, and
        // that File is returned whether or not it exists.
        String tempDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + appLabel;
        File tempDir = new File(tempDirPath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        if (!tempDir.exists()) {
            tempDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + File.separator + appLabel;
            tempDir = new File(tempDirPath);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
        }
        return tempDir;
    }

    /**
     * Example: the token abc yields NWB token="abc" authVersion="1.0".
     */
    @Override
    public final String buildAuthorization(String aAccessToken) {
        // Authorization header value for the given access token.
        return String.format("NWB token=\"%s\" authVersion=\"1.0\"", aAccessToken);
    }

}

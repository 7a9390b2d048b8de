package com.minonia.mct.sdk.otg;

import android.mtp.MtpObjectInfo;

/**
 * An object found on the MTP device while scanning: its MTP info, the folder it was found in, the
 * name it is filed under (a category or status file name) and its position in the scan.
 */
public class OTGMtpObjectInfo {

    private final MtpObjectInfo objectInfo;
    private final String basePath;
    private final String type;
    private final int count;
    private String status = "pending";

    public OTGMtpObjectInfo(MtpObjectInfo objectInfo, String basePath, String type, int count) {
        this.objectInfo = objectInfo;
        this.basePath = basePath == null ? "" : basePath;
        this.type = type;
        this.count = count;
    }

    public final MtpObjectInfo getObjectInfo() {
        return objectInfo;
    }

    /** Folder path of the object, ending with "/" as the scan builds it. */
    public final String getBasePath() {
        return basePath;
    }

    public final String getType() {
        return type;
    }

    public final int getCount() {
        return count;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getPath() {
        return basePath + (objectInfo == null ? "" : objectInfo.getName());
    }

    public final int getObjectHandle() {
        return objectInfo == null ? 0 : objectInfo.getObjectHandle();
    }
}

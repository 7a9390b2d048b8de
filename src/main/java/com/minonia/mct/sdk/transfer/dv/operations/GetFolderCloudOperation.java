/*
 * Lists one remote folder page by page and turns each returned file and sub-folder into SDK
 * storage objects under a new Folder with the same id. listFolder requests pages of 20 from the
 * api until it gets a null response or reaches the last page implied by the reported total count.
 * Files become CloudFile entries carrying their link URLs, and sub-folders become Folders whose
 * ids are built from their paths. addItem caps the children at 10000 by throwing
 * MaxItemsInFolderException, which listFolder catches, so a partial listing is still returned.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import android.text.TextUtils;

import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.mct.sdk.transfer.dv.model.File;
import com.minonia.mct.sdk.transfer.dv.model.Link;
import com.minonia.util.Log;

import java.util.List;

public class GetFolderCloudOperation extends CloudOperation {

    public GetFolderCloudOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api) {
        super(log, configuration, authHelper, api);
    }

    @Override
    protected final Object performOperation(Object... params) {
        // Only the first parameter is used; it must be a Folder whose object id names the folder
        // to list.
        return listFolder((Folder) params[0]);
    }

    @Override
    protected final Object processResult(Object result, Object... params) {
        Folder folder = (Folder) result;
        if (folder == null) {
            log.debug("GetFolderCloudOperation", "folder is null");
        } else {
            if (folder.getChildren() != null)
                log.debug("GetFolderCloudOperation", "result.getContents().size(): %d", folder.getChildren().size());
        }

        return folder;
    }

    private Folder listFolder(Folder... params) {
        String folderParam = params[0].getObjId();
        int pageSize = 20;
        Folder folder = new Folder(folderParam);

        // startIndex begins at 1, grows by one per request and is compared with a page count
        // below, so it acts as a 1-based page number.
        int startIndex = 1;
        try {
            while (true) {
                log.debug("GetFolderCloudOperation", "start: %d", startIndex);

                Folder fld = params[0];
                com.minonia.mct.sdk.transfer.dv.model.Folder response = api.getFolder(fld.getObjId(), startIndex, pageSize);
                // A null page ends the loop and keeps whatever the earlier pages added.
                if (response == null) {
                    break;
                }

                // Files
                if (response.files != null) {
                    for (File item : response.files) {
                        String name = item.name;
                        String fileParam;
                        // An empty or null path puts the file at the root: name "a.jpg" gives
                        // "/a.jpg", and path "docs" or "docs/" gives "docs/a.jpg".
                        if (TextUtils.isEmpty(item.path)) {
                            fileParam = "/" + name;
                        } else {
                            fileParam = item.path + (item.path.endsWith("/") ? "" : "/") + name;
                        }

                        // Both URLs come from the first link whose rel matches, "file" or
                        // "content"; each is null when no link matches.
                        String fileUrl = findLinkHref(item, "file");
                        String fileId = item.id;
                        String thumbUrl = findLinkHref(item, "content");
                        long sizeBytes = item.size;

                        addItem(folder, new CloudFile(fileParam, fileUrl, fileId, thumbUrl, sizeBytes));
                    }
                }

                // Sub-folders
                if (response.folders != null) {
                    for (com.minonia.mct.sdk.transfer.dv.model.Folder item : response.folders) {
                        String itemPath = item.path;
                        if (itemPath == null)
                            itemPath = "/";

                        // Folder ids always end in a slash: a null or empty path with name "x"
                        // gives "/x/", and path "a" gives "a/x/".
                        String parent = itemPath.endsWith("/") ? itemPath : itemPath + "/";
                        String folderId = parent + item.name + "/";

                        addItem(folder, new Folder(folderId));
                    }
                }

                long totalCount = response.count;
                // The page count is the ceiling of count/20: a count of 45 gives 2, plus 1 for the
                // remainder, so 3, and the loop requests pages 1, 2 and 3. A count of 0 gives 0,
                // so the loop stops after the first request.
                int pageCounter = (int) (totalCount / pageSize);
                if (totalCount % pageSize > 0)
                    pageCounter++;

                log.debug("GetFolderCloudOperation", "pageCounter: %d", pageCounter);
                if (startIndex >= pageCounter) {
                    break;
                }

                startIndex++;
            }

        } catch (GetFolderCloudOperation.MaxItemsInFolderException e) {
            log.error("GetFolderCloudOperation", "Error in executeOperation()", e);
        }
        return folder;

    }

    /**
     * The check runs before adding, so a folder holds at most 10000 children; the 10001st item
     * throws and ends the whole listing.
     */
    private void addItem(Folder folder, StorageObject item) throws MaxItemsInFolderException {
        if (folder.getChildren() != null && folder.getChildren().size() >= 10000) {
            throw new MaxItemsInFolderException(String.format("The result exceed value for DvConfiguration.getMaxItemsInGetFolder(): %d", 10000));
        }

        folder.addChild(item);
    }

    private static String findLinkHref(File item, String rel) {
        List<Link> links = item.links;
        if (links != null) {
            for (Link link : links) {
                if (rel.equals(link.rel)) {
                    return link.href;
                }
            }
        }
        return null;
    }

    class MaxItemsInFolderException extends RuntimeException {
        public MaxItemsInFolderException(String detailMessage) {
            super(detailMessage);
        }
    }
}

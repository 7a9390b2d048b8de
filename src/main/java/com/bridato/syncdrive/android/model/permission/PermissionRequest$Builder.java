package com.bridato.syncdrive.android.model.permission;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest$Builder {

    private int requestCode;

    private String title;

    private String message;

    private List<String> permissions = new ArrayList<String>();

    public PermissionRequest$Builder(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Keeps the first occurrence of each permission and preserves insertion order, so adding A, B,
     * A yields [A, B].
     */
    public final PermissionRequest$Builder addPermissions(String... permissions) {
        for (String permission : permissions) {
            if (!this.permissions.contains(permission)) {
                this.permissions.add(permission);
            }
        }
        return this;
    }

    public final PermissionRequest$Builder setTitle(String title) {
        this.title = title;
        return this;
    }

    public final PermissionRequest$Builder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Title and message stay null unless set; the permission list may be empty.
     */
    public final PermissionRequest build() {
        return new PermissionRequest(this.requestCode, this.title, this.message,
                this.permissions.toArray(new String[this.permissions.size()]));
    }
}

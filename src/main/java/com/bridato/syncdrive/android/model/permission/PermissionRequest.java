/*
 * Describes one permission request as a request code, a title, a message and the permission names,
 * and travels inside intents as a Parcelable. Equality and hashing compare sorted copies of the
 * permissions, so two requests naming the same permissions in a different order match. This lets a
 * response be paired with its pending request. The nested Builder gathers permissions without
 * duplicates before making an instance. writeToParcel and the Parcel constructor must handle the
 * fields in the same order.
 */
package com.bridato.syncdrive.android.model.permission;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uniquely identifies a permission request. Used to notify the app whether the corresponding
 * request has been dismissed and also to match the permission request with the permission response
 * pending for the same permission request.
 */
public class PermissionRequest implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor; newArray supplies typed arrays for
     * parcelled arrays of requests.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel in) {
            return new PermissionRequest(in);
        }

        @Override
        public final Object[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };

    private int requestCode;

    private String title;

    private String message;

    private String[] permissions;

    public final int getRequestCode() {
        return requestCode;
    }

    public final String getTitle() {
        return title;
    }

    public final String getMessage() {
        return message;
    }

    public final String[] getPermissions() {
        return permissions;
    }

    /**
     * The varargs array is stored as given and getPermissions returns that same array, so later
     * changes to it by the caller show through.
     */
    public PermissionRequest(int requestCode, String title, String message, String... permissions) {
        this.requestCode = requestCode;
        this.title = title;
        this.message = message;
        this.permissions = permissions;
    }

    /**
     * Fields are read in the order writeToParcel writes them (int, string, string, string array);
     * changing one side alone misreads every later field.
     */
    public PermissionRequest(Parcel in) {
        this.requestCode = in.readInt();
        this.title = in.readString();
        this.message = in.readString();
        this.permissions = in.createStringArray();
    }

    /**
     * Hash over the request code, the non-null title and message, and each permission in sorted
     * order; a null title or message adds no entry.
     */
    @Override
    public int hashCode() {
        // Permissions are hashed in sorted order, as equals compares them, so two equal requests
        // listing permissions in a different order hash alike.
        List<Integer> values = new ArrayList<Integer>();
        values.add(requestCode);
        if (title != null) {
            values.add(title.hashCode());
        }
        if (message != null) {
            values.add(message.hashCode());
        }
        String[] sorted = getSortedPermissions();
        for (int i = 0; i < sorted.length; i++) {
            values.add(sorted[i].hashCode());
        }
        // For request code 5 with no title or message and permissions {"b", "a"}, the values are
        // [5, 97, 98] ("a" and "b" hash to 97 and 98), and Arrays.hashCode gives ((31 + 5) * 31 +
        // 97) * 31 + 98 = 37701.
        return Arrays.hashCode(values.toArray(new Integer[values.size()]));
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PermissionRequest)) {
            return false;
        }
        PermissionRequest other = (PermissionRequest) o;
        // Titles and messages may be null on both sides; permissions {"a", "b"} and {"b", "a"}
        // compare equal because both sides are sorted first.
        return this.requestCode == other.requestCode && objectsEqual(this.title, other.title)
                && objectsEqual(this.message, other.message) && Arrays
                .deepEquals(getSortedPermissions(), other.getSortedPermissions());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeStringArray(permissions);
    }

    /**
     * Sorting a copy leaves the stored array in its original order, and that order is what gets
     * parcelled and returned to callers.
     */
    private String[] getSortedPermissions() {
        String[] result = Arrays.copyOf(permissions, permissions.length);
        Arrays.sort(result);
        return result;
    }

    private static boolean objectsEqual(Object a, Object b) {
        // Two nulls are equal, and null never equals a non-null value, because b.equals(null) is
        // false.
        return a != null ? a.equals(b) : b != null ? b.equals(a) : true;
    }

    public static class Builder {

        private int requestCode;

        private String title;

        private String message;

        private List<String> permissions = new ArrayList<String>();

        public Builder(int requestCode) {
            this.requestCode = requestCode;
        }

        /**
         * Duplicates are detected with equals and the first occurrence keeps its place, so
         * addPermissions("a", "b", "a") leaves [a, b].
         */
        public final PermissionRequest.Builder addPermissions(String... permissions) {
            for (String permission : permissions) {
                if (!this.permissions.contains(permission)) {
                    this.permissions.add(permission);
                }
            }
            return this;
        }

        public final PermissionRequest.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public final PermissionRequest.Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A new array is made from the list on each call, so later builder calls don't change a
         * request that was already built.
         */
        public final PermissionRequest build() {
            return new PermissionRequest(this.requestCode, this.title, this.message,
                    this.permissions.toArray(new String[this.permissions.size()]));
        }
    }
}

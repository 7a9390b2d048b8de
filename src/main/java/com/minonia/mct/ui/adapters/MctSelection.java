/*
 * Holds one content category as shown in a transfer selection or summary list: its key, display
 * name, icon, pending and transferred counts, size and a SelectionType that decides whether it can
 * be selected. Constructors either take the type directly or derive it from the counts, and
 * getSummaryTitle and getCloudContentTitle turn the counts into formatted strings. The class is
 * Serializable, so an instance can be passed between components as a whole.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;

import com.minonia.mct.sdk.R;

import java.io.Serializable;

public class MctSelection implements Serializable {
    private int count;
    private boolean checked;
    private int icon;
    private String key;
    private String name;
    private long size;
    private SelectionType selectionType;
    private int transferred;
    private boolean scanning;
    private String sizeTime;
    private String subTitle;

    public enum SelectionType {
        PENDING,
        INFO,
        NOT_FOUND,
        NON_TRANSFERABLE,
        TRANSFERRED,
        PERMISSION_DENY
    }

    public MctSelection(String key, String name, int icon, SelectionType infoType) {
        setKey(key);
        setName(name);
        setIcon(icon);
        setSelectionType(infoType);
        setScanning(false);
    }

    public MctSelection(String key, String name, int count, int icon, SelectionType selectionType) {
        setKey(key);
        setName(name);
        setCount(count);
        setIcon(icon);
        setSelectionType(selectionType);
        setScanning(false);
    }

    public MctSelection(String key, String name, int count, int icon, SelectionType selectionType, String subTitle) {
        setKey(key);
        setName(name);
        setCount(count);
        setIcon(icon);
        setSelectionType(selectionType);
        setScanning(false);
        setSubTitle(subTitle);
    }

    /**
     * The type is derived from the counts: PENDING unless count is 0 and something was
     * transferred, so count 0 with 12 transferred gives TRANSFERRED, while count 3 with 12
     * transferred stays PENDING. setCount runs before setChecked, so the passed selected flag wins
     * even when count is 0.
     */
    public MctSelection(String key, String name, int count, int transferred, long size, boolean selected, int icon) {
        setKey(key);
        setName(name);
        setCount(count);
        setChecked(selected);
        setTransferred(transferred);
        setSize(size);
        setIcon(icon);
        if (getCount() != 0 || getTransferred() == 0) {
            setSelectionType(SelectionType.PENDING);
        } else {
            setSelectionType(SelectionType.TRANSFERRED);
        }
        setScanning(false);
    }

    public MctSelection(String key, String name, int count, int transferred, long size, boolean selected, int icon, String time) {
        setKey(key);
        setName(name);
        setCount(count);
        setChecked(selected);
        setTransferred(transferred);
        setSize(size);
        setIcon(icon);
        setSizeTime(time);
        if (getCount() != 0 || getTransferred() == 0) {
            setSelectionType(SelectionType.PENDING);
        } else {
            setSelectionType(SelectionType.TRANSFERRED);
        }
        setScanning(false);
    }

    public String getSummaryTitle(Context context) {
        // The name alone is returned for NON_TRANSFERABLE items and for settings.sync or
        // application_shortcuts.sync keys, so the key must not be null. Otherwise, if either count
        // is not positive, J gets an empty string when count is 0, or else count + transferred.
        // When both counts are positive, K gets the total, the name and the pending count, so
        // count 3 and transferred 2 give 5, the name and 3.
        return ((this.selectionType != SelectionType.PENDING && this.selectionType != SelectionType.TRANSFERRED && this.selectionType == SelectionType.NON_TRANSFERABLE) || getKey().equalsIgnoreCase("settings.sync") || getKey().equalsIgnoreCase("application_shortcuts.sync")) ? this.name : this.transferred <= 0 || this.count <= 0 ? this.count == 0 ? context.getString(R.string.J, new Object[]{"", this.name}) : context.getString(R.string.J, new Object[]{Integer.valueOf(this.count + this.transferred), this.name}) : context.getString(R.string.K, new Object[]{Integer.valueOf(this.count + this.transferred), this.name, Integer.valueOf(this.count)});
    }

    public String getCloudContentTitle(Context context) {
        // Any type but NON_TRANSFERABLE returns the subtitle unchanged; NON_TRANSFERABLE formats
        // the subtitle with the same total and pending counts as getSummaryTitle.
        if (this.selectionType != SelectionType.NON_TRANSFERABLE) {
            return this.subTitle;
        }
        return this.transferred <= 0 || this.count <= 0 ? context.getString(R.string.J, new Object[]{Integer.valueOf(this.count + this.transferred), this.subTitle}) : context.getString(R.string.K, new Object[]{Integer.valueOf(this.count + this.transferred), this.subTitle, Integer.valueOf(this.count)});
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return this.icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean selected) {
        this.checked = selected;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * A non-positive count also unchecks the item, so an empty category cannot stay selected.
     */
    public void setCount(int count) {
        this.count = count;
        if (this.count <= 0) {
            setChecked(false);
        }
    }

    /**
     * Unlike setCount, leaves the checked flag as it is.
     */
    public void clearCount() {
        this.count = 0;
    }

    public void setTransferred(int transferred) {
        this.transferred = transferred;
    }

    public int getTransferred() {
        return this.transferred;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return this.size;
    }

    public String getSizeTime() {
        return this.sizeTime;
    }

    public void setSizeTime(String time) {
        this.sizeTime = time;
    }

    public void setSelectionType(SelectionType infoType) {
        this.selectionType = infoType;
    }

    public SelectionType getSelectionType() {
        return this.selectionType;
    }

    /**
     * Only PENDING items can be selected; every other type, TRANSFERRED included, cannot.
     */
    public boolean isSelectable() {
        return this.selectionType == SelectionType.PENDING;
    }

    public boolean isScanning() {
        return this.scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}

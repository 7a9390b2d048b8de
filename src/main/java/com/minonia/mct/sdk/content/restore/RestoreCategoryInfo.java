/*
 * Holds, with no setters, what is needed to restore one category: its name, the file and folder it
 * comes from, a restore counter and the expected item count. The four constructors differ only in
 * which numbers they take, and any count or counter that is omitted is 0. The shortcut parser
 * opens the file path, expects the name as the top-level JSON key and uses the category count as
 * the progress total.
 */
package com.minonia.mct.sdk.content.restore;

import java.io.Serializable;

public class RestoreCategoryInfo implements Serializable {
    /**
     * Fixed so that serialized instances stay readable while the fields remain compatible.
     * Changing it makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 5749401799017886355L;
    private String mCategoryName;
    private String mFilePath;
    private String mFolderPath;
    private int mRestoreCounter;
    private int mCategoryCount;

    /**
     * In the constructors that take a category count, it comes second, before the two paths.
     */
    public RestoreCategoryInfo(String mCategoryName, int categoryCount, String mFilePath, String mFolderPath, int mRestoreCounter) {
        this.mCategoryName = mCategoryName;
        this.mFilePath = mFilePath;
        this.mFolderPath = mFolderPath;
        this.mRestoreCounter = mRestoreCounter;
        this.mCategoryCount = categoryCount;
    }


    public RestoreCategoryInfo(String mCategoryName, int categoryCount, String mFilePath, String mFolderPath) {
        this.mCategoryName = mCategoryName;
        this.mFilePath = mFilePath;
        this.mFolderPath = mFolderPath;
        this.mRestoreCounter = 0;
        this.mCategoryCount = categoryCount;
    }

    public RestoreCategoryInfo(String mCategoryName, String mFilePath, String mFolderPath) {
        this.mCategoryName = mCategoryName;
        this.mFilePath = mFilePath;
        this.mFolderPath = mFolderPath;
        this.mRestoreCounter = 0;
        this.mCategoryCount = 0;
    }

    public RestoreCategoryInfo(String mCategoryName, String mFilePath, String mFolderPath, int mRestoreCounter) {
        this.mCategoryName = mCategoryName;
        this.mFilePath = mFilePath;
        this.mFolderPath = mFolderPath;
        this.mRestoreCounter = mRestoreCounter;
        this.mCategoryCount = 0;
    }

    public String getCategoryName() {
        return mCategoryName;
    }


    public String getFilePath() {
        return mFilePath;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public int getRestoreCounter() {
        return mRestoreCounter;
    }

    public int getCategoryCount(){return mCategoryCount;}
}

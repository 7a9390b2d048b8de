package com.minonia.containers;

import android.text.TextUtils;

import com.minonia.containers.builders.DownloadUrlBuilder;
import com.minonia.containers.builders.IdUrlBuilder;
import com.minonia.containers.builders.ThumbnailLinkBuilder;
import com.minonia.containers.builders.UriBuilder;
import com.minonia.containers.visitors.DescriptionVisitor;

import java.util.Date;

/**
 * Description: A DescriptionItem models the meta data of a file.
 */
public class DescriptionItem extends AbstractDescriptionItem {

    private static final long serialVersionUID =  -4953894003900721703L;

    /**
     * The parent folder of the item
     */
    protected String mParentFolderPath;
    protected int mProgress = 0;
    /**
     * The ID of the item
     */
    protected long mId = -1;
    protected String mFileName;
    /**
     * Starts as UNDEFINED. The setFailed, setPending, setDownloaded and setUploaded methods also
     * reset progress to 0 or 100.
     */
    protected DescriptionItem.DescriptionItemState mState = DescriptionItem.DescriptionItemState.UNDEFINED;
    protected ThumbnailLinkBuilder mThumbnailLinkBuilder;
    private Date mUploadDate;
    private Date mCaptureDate;
    private String mAdapterType;
    private String mChecksum;
    private String mCollectionName;
    private String mServer;
    /**
     * Local path of the file
     */

    private String mLocalFilePath;


    /**
     * the transcoded path
     */
    private String mTranscodedPath = "";
    private String mCiComplete = null;

    private boolean mLinkFound = false;

    /**
     * -1 means the size is unknown. getFileSize reads the size from mContentType instead of this
     * field.
     */
    private long mSize = -1;
    private String mDvServer = null;

    /**
     * Download Url of the file
     */
    private String mDownloadUrl = null;

    /**
     * This holds valid thumbnail url
     */
    private String mThumbnailUrl = null;

    /**
     * -1 marks a dimension that is not yet known. The getters then derive it lazily from the
     * thumbnail builder.
     */
    private int mThumbnailWidth = -1;

    private int mThumbnailHeight = -1;

    /**
     * This holds information if an item was created by a manual upload
     */
    private boolean mIsManualUpload = false;

    /**
     * This holds valid preview thumbnail url
     */
    private String mPreviewUrl = null;
    /**
     * Set when the object is constructed, not when the content was created.
     */
    private long mTimeStamp = System.currentTimeMillis();

    protected String mGroupUid = "";
    private String mShareUid = null;
    /**
     * Content type: MIME type and file size.
     */
    protected ContentType mContentType = new ContentType("", 0L);
    protected String mIdPathFile = "";
    protected String mUri = "";
    protected String mResourceUid="";
    protected String mExtension = "";
    protected String mAuthor = "";
    protected String mContentToken = "";
    protected String mFileType = "";

    private String mFormattedSize;

    private SortInfo mSortInfoDto;
    private int mContentNumber;
    private boolean mIsNewSizeFound;
    private UriBuilder mUriBuilder;
    private IdUrlBuilder mIdUrlBuilder;
    private DownloadUrlBuilder mDownloadUrlBuilder;
    private String mThumbNailFileName = "";
    private String mThumbNailFolderPath = "";
    protected String mRepoName = "";
    private ContentPermission mContentPermission = new ContentPermission();

    private boolean mBackedUp = false;
    private String mFormattedCreationDate;
    private boolean mFavorite;
    protected String mDetailTitle;
    
    
    public DescriptionItem(){
        mSize = -1;
        mFormattedCreationDate = "";
        mDetailTitle = "info";
    }

    /**
     * Sets the Adapter type
     * @param adapterType
     */
    public void setAdapterType(String adapterType) {
        this.mAdapterType = adapterType;
    }

    /**
     * Gets the Adapter type
     * @return(String)
     */
    public String getAdapterType() {
        return mAdapterType;
    }

    /**
     * Get the current checksum of the content.
     *
     * @return    (String) checksum
     */
    public String getChecksum() {
        return mChecksum;
    }

    /**
     * Sets the checksum of the content.
     * @param checksum (String) checksum
     */
    public void setChecksum(String checksum) {
        this.mChecksum = checksum;
    }

    /**
     * Returns the state of the description item.
     * @return (DescriptionItemState) the current state
     */

    public DescriptionItem.DescriptionItemState getState() {
        return mState;
    }

    /**
     * Sets the flag indicating mannual upload or not
     * @param isManualUpload true if mannual upload false otherwise
     */
    public void setManualUpload(boolean isManualUpload) {
        mIsManualUpload = isManualUpload;
    }

    /**
     * Returns if the description item was created by manual upload
     * @return (boolean) true if mannual upload otherwise false
     */
    public boolean isManualUpload() {
        return mIsManualUpload;
    }

    public void setState(DescriptionItem.DescriptionItemState mState) {
        this.mState = mState;
    }

    /**
     * Sets the description item state to failed.
     */
    synchronized public void setFailed() {
        // Synchronized so that state and progress change together.
        mState = DescriptionItem.DescriptionItemState.FAILED;
        mProgress = 0;
    }

    /**
     * Sets the description item state to pending.
     */
    synchronized public void setPending() {
        mState = DescriptionItem.DescriptionItemState.PENDING;
        mProgress = 0;
    }

    /**
     * Set the description item state to downloaded.
     */
    synchronized public void setDownloaded() {
        mState = DescriptionItem.DescriptionItemState.DOWNLOADED;
        mProgress = 100;
    }

    /**
     * Set the description item state to uploaded.
     */
    synchronized public void setUploaded() {
        mState = DescriptionItem.DescriptionItemState.UPLOADED;
        mProgress = 100;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    /**
     * Getting size from content type
     * @return contentType size as long
     */
    public long getFileSize() {
        return mContentType.getSize();
    }

    public String getGroupUID() {

        return mGroupUid;
    }

    public void setGroupUID(String groupUID) {
        this.mGroupUid = groupUID;
    }

    public String getParentPath() {
        return "";
    }

    public void setThumbNailFileName(String thumbNailFileName) {

        if (thumbNailFileName != null) {
            this.mThumbNailFileName = thumbNailFileName;
        }
    }

    public String getThumbNailFileName() {
        return mThumbNailFileName;
    }

    public void setThumbNailFolderPath(String thumbNailFolder) {
        if (thumbNailFolder != null) {
            this.mThumbNailFolderPath = thumbNailFolder;
        }
    }

    public String getThumbNailFolderPath() {
        return mThumbNailFolderPath;
    }

    /**
     * Sets the download url.
     *
     * @param downloadUrl    (String) download url
     */
    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }
    
    public void setDownloadUrlBuilder(DownloadUrlBuilder downloadUrlBuilder) {
        this.mDownloadUrlBuilder = downloadUrlBuilder;
    }

    /**
     * Gets the download url, from the builder if one is set.
     */
    public String getDownloadUrl() {
        // When a builder is set, it takes precedence over any stored download URL. The same
        // builder-first rule applies to the id path, the URI and the thumbnail.
        if (mDownloadUrlBuilder != null) {
            return  mDownloadUrlBuilder.getDownloadUrl();
        }else{
            return mDownloadUrl;
        }
    }

    /**
     * Get the displayed title for this item
     */
    public String getDisplayedTitle() {
        return "Loading...";
    }

    /**
     * Equality uses only the id path. Two items with an empty id path are never equal, except an
     * item compared with itself. hashCode is derived from the id path to match.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if ((o instanceof DescriptionItem)) {
            DescriptionItem item = (DescriptionItem) o;
            // Calls getIdPathFile, so a set IdUrlBuilder decides the result.
            if ((TextUtils.isEmpty(getIdPathFile())) || (TextUtils.isEmpty(item.getIdPathFile()))) {
                return false;
            }
            return getIdPathFile().equals(item.getIdPathFile());
        }
        return false;
    }

    @Override
    public int hashCode() {
        String idPath = getIdPathFile();
        return idPath == null ? 0 : idPath.hashCode();
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        this.mExtension = extension;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String Author) {
        this.mAuthor = Author;
    }

    public String getIdPathFile() {
        if (mIdUrlBuilder != null) {
            return mIdUrlBuilder.getIdUrl();
        }else{
            return mIdPathFile;
        }
    }

    public void setIdPathFile(String idPathFile) {
        this.mIdPathFile = idPathFile;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public void setUriBuilder(UriBuilder uriBuilder) {
        mUriBuilder = uriBuilder;
    }

    /**
     * The formatter argument is not used.
     */
    public String getUri(DetailFormatter formatter) {
        if (mUriBuilder != null){
            return mUriBuilder.getUri();
        }
        return mUri;
    }

    public void setResourceUid(String resourceUid) {
        mResourceUid = resourceUid;
    }

    public String getResourceUid() {
        return mResourceUid;
    }

    public void setIdUrlBuilder(IdUrlBuilder idUrlBuilder) {
        this.mIdUrlBuilder = idUrlBuilder;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * Returns mime type of the description item
     * e.g. video/mp4, image/jpg, etc...
     *
     * @return (String) mime type
     */
    public String getMimeType() {
        return mContentType.getType();
    }

    public void setContentType(ContentType contentType) {
        mContentType = contentType;
    }

    public String getFileType() {
        return mFileType;
    }
    /**
     * Empty in this class. Subclasses override it to handle visitors.
     */
    public synchronized void acceptVisitor(DescriptionVisitor visitor, ContainersViewHolder holder) {
    }
    /**
     * readContent is ignored here, and the call goes to the two-argument overload.
     */
    public void acceptVisitor(DescriptionVisitor v, ContainersViewHolder holder,boolean readContent) {
        acceptVisitor(v, holder);
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public void setCollectionName(String collectionName) {
        mCollectionName = collectionName;
    }

    /**
     * Time when the item was captured by device.
     *
     * @param captureDate time (Date)
     */
    public void setCaptureDate(Date captureDate) {
        mCaptureDate = captureDate;
    }

    /**
     * Time when the item was uploaded to server.
     *
     * @param uploadDate time (Date)
     */
    public void setUploadDate(Date uploadDate) {
        mUploadDate = uploadDate;
    }

    /**
     * Returns the time when the item was captured by device.
     *
     * @return (Date) time
     */
    public Date getCaptureDate() {
        return mCaptureDate;
    }

    /**
     * Returns the time when the item was uploaded to server.
     *
     * @return (Date) time
     */
    public Date getUploadDate() {
        return mUploadDate;
    }

    public String getFormattedCreationDate(DetailFormatter formatter) {
        // The result is cached. An empty result is recomputed on the next call.
        if (TextUtils.isEmpty(mFormattedCreationDate)) {
            mFormattedCreationDate = formatter.getFormattedCreationDate();
        }
        return mFormattedCreationDate;
    }

    public String getRepoName() {
        return mRepoName;
    }

    public void setRepoName(DetailFormatter formatter, String resourceUid) {
        // mRepoName is initialised to "" and is set only from the formatter. The resourceUid
        // argument is not used.
        if (mRepoName != null)
            this.mRepoName = formatter.getRepoName();
    }

    public boolean getCopyrighted() {
        return mContentPermission.isCopyrigthed();
    }

    public void setContentPermission(ContentPermission contentPermission) {
        mContentPermission = contentPermission;
    }

    public ContentPermission getContentPermission() {
        return mContentPermission;
    }

    public int getNumberOfElements() {
        return 0;
    }

    public void setNumberOfElements(int numberOfElements) {
    }

    public boolean getVirus() {
        return mContentPermission.isVirus();
    }

    public boolean getShareForbidden() {
        return mContentPermission.isShareForbidden();
    }

    public boolean getBlockPending() {
        return mContentPermission.isBlockPending();
    }

    public boolean getPending() {
        return mContentPermission.isPending();
    }
   
    /**
     * Returns the transcoded path
     *
     * @return the transcoed path
     */
    public String getTranscodedPath() {
        return mTranscodedPath;
    }

    /**
     * Sets the transcoded path
     *
     * @param transcodedPath : transcoded path
     */
    public void setTranscodedPath(String transcodedPath) {
        mTranscodedPath = transcodedPath;
    }
    
    /**
     * Sets file name
     * @param name filename
     */
    public void setFileName(String name) {
        mFileName = name;
    }
    
    /**
     * Returns file name
     * @return filename
     */
    public String getFileName() {
        return mFileName;
    }

    public boolean isBackedUp(){
        return mBackedUp;
    }
    
    public void setBackup(boolean backup){
        mBackedUp = backup;
    }

    /**
     * Returns the local file path
     * @return
     */
    public String getLocalFilePath() {
        return mLocalFilePath;
    }

    /**
     * Sets the local file path
     *
     * @param localFilePath
     */
     public void setLocalFilePath(String localFilePath) {
        mLocalFilePath = localFilePath;
    }

    public void setCiComplete(String ciComplete) {
        mCiComplete = ciComplete;
    }

    public String getCiComplete() {
        return mCiComplete;
    }

    public void setLinkFound(boolean linkFound) {
        mLinkFound = linkFound;
    }

    public boolean getLinkFound() {
        return mLinkFound;
    }

    public long getSize() {
        return mSize;
    }

    public String getFormattedSize(DetailFormatter formatter) {
        if (null == mFormattedSize) {
            // Cached until setSize clears it. Throws NullPointerException if the formatter returns
            // null.
            mFormattedSize = formatter.getSizeText().toString();
        }
        return mFormattedSize;
    }

    public void setSize(long size) {
        mSize = size;
        // Clears the cached text so the next getFormattedSize call reformats it.
        mFormattedSize = null;
    }

    public void setThumbnailLinkBuilder(ThumbnailLinkBuilder thumbnailLinkBuilder) {
        this.mThumbnailLinkBuilder = thumbnailLinkBuilder;
    }

    public ThumbnailLinkBuilder getThumbnailLinkBuilder() {
        return mThumbnailLinkBuilder;
    }

    public boolean isThumbnailUrlSet() {
        // Checks only the stored URL, not the builder that getThumbnailUrl prefers.
        return !TextUtils.isEmpty(mThumbnailUrl);
    }

    public String getThumbnailUrl() {
        if (mThumbnailLinkBuilder != null) {
            return  mThumbnailLinkBuilder.getThumbnailLink();
        }else{
            return mThumbnailUrl;
        }
    }

    public int getThumbnailWidth() {
        // Computed only once. A non-positive width falls back to the builder's height.
        if (mThumbnailWidth == -1) {
            if (mThumbnailLinkBuilder != null) {
                mThumbnailWidth = mThumbnailLinkBuilder.getThumbnailWidth() > 0 ? mThumbnailLinkBuilder.getThumbnailWidth() : mThumbnailLinkBuilder.getThumbnailHeight();
            }
        }
        return mThumbnailWidth;
    }

    public int getThumbnailHeight() {
        if (mThumbnailHeight == -1) {
            if (mThumbnailLinkBuilder != null) {
                mThumbnailHeight = mThumbnailLinkBuilder.getThumbnailHeight() > 0 ? mThumbnailLinkBuilder.getThumbnailHeight() : mThumbnailLinkBuilder.getThumbnailWidth();
            }
        }

        return mThumbnailHeight;
    }

    /**
     * Stores the dimensions as given, with no fallback between width and height.
     */
    public void setThumbnailUrl(String thumbnailUrl, int thumbnailWidth, int thumbnailHeight) {
        mThumbnailUrl = thumbnailUrl;
        mThumbnailWidth = thumbnailWidth;
        mThumbnailHeight = thumbnailHeight;
    }

    /**
     *
     * @param thumbnailUrl thumbnail url; a non-positive width or height is replaced by the other one,
     *                     if null the url is cleared and width and height are reset to -1
     * @param width
     * @param height
     */
    public void setThumbnailProperties(String thumbnailUrl, int width, int height) {
        if (thumbnailUrl != null) {
            mThumbnailUrl = thumbnailUrl;
            // For example, width 0 and height 240 give 240 by 240.
            mThumbnailWidth = width > 0 ? width : height;
            mThumbnailHeight = height > 0 ? height : width;
        } else {
            mThumbnailUrl = null;
            mThumbnailWidth = -1;
            mThumbnailHeight = -1;
        }
    }

    /**
     * The height and width arguments are not used.
     */
    public String getPreviewUrl(int height, int width) {
        if (mThumbnailLinkBuilder != null) {
            return mThumbnailLinkBuilder.getThumbnailUrl();
        }
        return mPreviewUrl;
    }

    public void setPreviewProperties(String previewUrl) {
        // A null URL keeps the previous preview URL.
        if (previewUrl != null) {
            mPreviewUrl = previewUrl;
        }
    }
    
    public long getItemCreatedTimeStamp() {
        return mTimeStamp;
    }
    
    public String getDetailTitle(){
    	return mDetailTitle;
    }
    
    public void setContentNumber(int number) {
        mContentNumber =  number;
    }
    public int getContentNumber(){
        return mContentNumber;
    }
    
    /** 
     * API to get a boolean value if a new size of current item was found
     * */
    public boolean getIsNewSizeFound() {
        return mIsNewSizeFound;
    }
    
    /** 
     * Sets mIsNewSizeFound to indicate that a new size of current item was found
     * */
    public void setIsNewSizeFound(boolean isNewSizeAvailabe) {
        this.mIsNewSizeFound = isNewSizeAvailabe;
    }

    public Date getLastModifiedDate(){
        return null;
    }

    public int getProgress() {
        return mProgress;
    }

    // Format: repoName:/parentPath/filename
    public String getSingleDescriptionItemRepoPath() {
        String repoPlusPathString = "";
        // A parent of exactly "/" gives "repo:/name". Any other parent, including null, goes
        // through getParentFolderPath, so a null parent gives "repo:/name" without the root check.
        if("/".equals(mParentFolderPath)) {
            repoPlusPathString = this.getRepoName() + ":/" + this.getFileName();
        }
        else {
            repoPlusPathString = this.getRepoName() + ":" + this.getParentFolderPath() + "/" + this.getFileName();
        }
        return repoPlusPathString;
    }

    /**
     * Set Parent Folder Path
     * @param folderPath path to set
     */
    public void setParentFolderPath(String folderPath) {
        this.mParentFolderPath = folderPath;
    }

    /**
     * Get Parent Folder Path
     * @return String mParentFolderPath, or "" if it is null or blank
     */
    public String getParentFolderPath() {
        // Null or blank paths become "".
        if(mParentFolderPath == null || mParentFolderPath.trim().length() == 0){
            return "";
        }
        return mParentFolderPath;
    }

    public void setSortInfo(SortInfo sortInfo) {
        mSortInfoDto = sortInfo;
    }

    public SortInfo getSortInfo() {
        return mSortInfoDto;
    }

    public boolean isFavorite() {
       return mFavorite;
    }

    public void setFavorite(boolean favorite) {
        this.mFavorite = favorite;
    }

    public void setShareUid(String shareUid){
        mShareUid = shareUid;
    }

    public String getShareUid(){
        return mShareUid;
    }

    public void setServer(String server){
        mServer = server;
    }

    public String getServer(){
        return mServer;
    }

    public void setDvServer(String dvServer) {
        mDvServer = dvServer;
    }

    public String getDvServer() {
        return mDvServer;
    }

    /**
     * Where an item's transfer stands.
     */
    public enum DescriptionItemState {
        UNDEFINED, PENDING, FAILED, DOWNLOADED, UPLOADED
    }
}

/*
 * Turns each client request on repositories, folders, files, snapshots, trash, changes, full syncs
 * and system attributes into a fresh operation object. Each operation's fields are filled from the
 * arguments, along with a reference back to this factory, and start runs it at once. The factory
 * holds the shared settings those operations can reach through op.factory: dispatcher, HTTP
 * helpers, platform, locale, client id, extra query string and the configured default server. Each
 * public builder returns the operation after its run, so build and run errors arrive through the
 * callback rather than as exceptions. readStream and computeSha256 are static helpers that read a
 * stream as text and hash a local file to SHA-256 hex.
 */
package com.bridato.lcc.dv;

import com.bridato.http.Hex;
import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.dv.model.Repository;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DVOperationFactory {

  /**
   * Package-visible, like platform, dispatcher, locale and clientId; none of these fields is
   * final, and this class assigns them only in the constructor.
   */
  HttpUtils httpUtils;

  Platform platform;

  /**
   * Private, and read only by getDefaultServer, which asks it for the defaultServer property.
   */
  private Configuration configuration;

  /**
   * Stored for the operations; no method of this class calls it.
   */
  RESTDispatcher dispatcher;

  /**
   * Reached from outside this class only through the protected getExtraParams.
   */
  private String extraParams;

  String locale;

  String clientId;

  /**
   * clientId is the access token sent with the calls; extraParams a query string added to each;
   * locale goes as Accept-Language.
   */
  public DVOperationFactory(RESTDispatcher dispatcher, HttpUtils httpUtils, Platform platform,
      Configuration configuration, String locale, String clientId, String extraParams) {
    // Every argument is stored as given, with no null check, so nulls pass straight through to
    // whatever reads these fields.
    this.dispatcher = dispatcher;
    this.httpUtils = httpUtils;
    this.platform = platform;
    this.configuration = configuration;
    this.locale = locale;
    this.clientId = clientId;
    this.extraParams = extraParams;
  }

  /** Reads the whole stream as UTF-8 and closes it. */
  static String readStream(InputStream is) throws IOException {
    // Decoding is fixed to UTF-8 regardless of the platform default charset; UTF-8 support is
    // required on every Java platform, so this charset name is always accepted.
    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
    StringBuffer buf = new StringBuffer();
    // Reads go in chunks of up to 2048 chars, and only the r chars actually read are appended. A
    // 5000-char stream, for example, takes reads of 2048, 2048 and 904 before read returns -1 and
    // the loop ends.
    char[] cbuf = new char[2048];
    int r;
    while ((r = reader.read(cbuf)) != -1) {
      buf.append(cbuf, 0, r);
    }
    // The stream passed in is closed here, not just the reader, so callers must not use it again
    // after this call.
    is.close();
    return buf.toString();
  }

  /**
   * Final, like the other getters and every public builder here, so a subclass cannot override it.
   */
  public final String getClientId() {
    return clientId;
  }

  public final String getLocale() {
    return locale;
  }

  protected final String getExtraParams() {
    return extraParams;
  }

  /**
   * @param f
   *          the file to compute the sha2
   * @return the sha2 in hexadecimal representation
   * @throws IOException
   *          if the file cannot be read
   */
  static String computeSha256(Platform platform, String f) throws IOException {
    FileInputStream in = null;
    try {
      in = platform.getFileSystem().openFile(f);
      // The file is hashed in 8192-byte chunks, so memory use stays fixed whatever the file size.
      byte[] buff = new byte[8 * 1024];
      MessageDigest d = platform.getMessageDigest("SHA-256");
      int read;
      // Only the first read bytes of each chunk feed the digest, and the loop stops once read
      // returns 0 or less. A 20000-byte file is hashed as 8192 + 8192 + 3616 bytes.
      while ((read = in.read(buff)) > 0) {
        d.update(buff, 0, read);
      }
      in.close();
      // digest() yields the 32-byte SHA-256 value, which Hex.encode turns into the returned text.
      byte[] digest = d.digest();
      return Hex.encode(digest, false);
    } finally {
      // If openFile threw, in is still null and nothing is closed.
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Looked up in the configuration on every call rather than stored at construction.
   */
  final String getDefaultServer() {
    return configuration.getProperty("defaultServer");
  }

  /** Lists the user's repositories. */
  public final LCCOperation listRepositories(Object token, LCCCallback callback) {
    // Every builder below follows the same pattern. It makes a new operation per call, copies the
    // arguments into same-named fields without validation, and sets factory so the operation can
    // reach the shared settings. It then hands the operation to start, which runs it before it is
    // returned.
    DVOperationFactory$ListRepositoriesOperation op = new DVOperationFactory$ListRepositoriesOperation();
    op.factory = this;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Creates a repository. */
  public final LCCOperation createRepository(String path, String name, Object token, LCCCallback callback) {
    // path and name are stored as given; nothing here checks that either is non-null or non-empty.
    DVOperationFactory$CreateRepositoryOperation op = new DVOperationFactory$CreateRepositoryOperation();
    op.factory = this;
    op.path = path;
    op.name = name;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Saves a repository. */
  public final LCCOperation saveRepository(Repository repository, Object token, LCCCallback callback) {
    // The Repository reference is stored, not a copy, so the operation reads the caller's own
    // object.
    DVOperationFactory$SaveRepositoryOperation op = new DVOperationFactory$SaveRepositoryOperation();
    op.factory = this;
    op.repository = repository;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** One repository by path. */
  public final LCCOperation getRepository(String path, Object token, LCCCallback callback) {
    // Only the path identifies the repository; there is no separate id argument.
    DVOperationFactory$GetRepositoryOperation op = new DVOperationFactory$GetRepositoryOperation();
    op.factory = this;
    op.path = path;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Renames a repository. */
  public final LCCOperation renameRepository(String path, String name, Object token, LCCCallback callback) {
    // Takes the same two inputs as createRepository, path and name, but builds a rename operation.
    DVOperationFactory$RenameRepositoryOperation op = new DVOperationFactory$RenameRepositoryOperation();
    op.factory = this;
    op.path = path;
    op.name = name;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Deletes a repository. */
  public final LCCOperation deleteRepository(String path, Object token, LCCCallback callback) {
    DVOperationFactory$DeleteRepositoryOperation op = new DVOperationFactory$DeleteRepositoryOperation();
    op.factory = this;
    op.path = path;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Creates a folder in a repository. */
  public final LCCOperation createFolder(String name, String parentId, String folderId, Object token,
      LCCCallback callback) {
    // folderId, parentId and name are passed side by side; this factory does not relate them, so
    // their use is left to the operation.
    DVOperationFactory$CreateFolderOperation op = new DVOperationFactory$CreateFolderOperation();
    op.factory = this;
    op.name = name;
    op.parentId = parentId;
    op.folderId = folderId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Updates a folder's metadata. */
  public final LCCOperation updateFolder(com.bridato.lcc.dv.model.Folder folder, String folderId,
      Object token, LCCCallback callback) {
    // The Folder model is stored by reference together with folderId.
    DVOperationFactory$UpdateFolderOperation op = new DVOperationFactory$UpdateFolderOperation();
    op.factory = this;
    op.folder = folder;
    op.folderId = folderId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Lists the folders of a repository. */
  public final LCCOperation listFolders(String name, String parentId, Boolean recursive, String sortOrder,
      Integer limit, Integer offset, String fields, String folderId, Object token, LCCCallback callback) {
    // Boxed Boolean and Integer parameters such as recursive, limit and offset can be null and are
    // stored unchanged; what a null means is left to the operation that builds the request.
    DVOperationFactory$ListFoldersOperation op = new DVOperationFactory$ListFoldersOperation();
    op.factory = this;
    op.name = name;
    op.parentId = parentId;
    op.recursive = recursive;
    op.sortOrder = sortOrder;
    op.limit = limit;
    op.offset = offset;
    op.fields = fields;
    op.folderId = folderId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** One folder by name and parent. */
  public final LCCOperation getFolder(String name, String parentId, Boolean recursive, Object token,
      LCCCallback callback) {
    DVOperationFactory$GetFolderOperation op = new DVOperationFactory$GetFolderOperation();
    op.factory = this;
    op.name = name;
    op.parentId = parentId;
    op.recursive = recursive;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Deletes folders of a repository. */
  public final LCCOperation deleteFolders(String folderId, String[] ids, Boolean force, Object token,
      LCCCallback callback) {
    // The ids array reference is stored, not copied, as with every String[] parameter in this
    // class.
    DVOperationFactory$DeleteFoldersOperation op = new DVOperationFactory$DeleteFoldersOperation();
    op.factory = this;
    op.folderId = folderId;
    op.ids = ids;
    op.force = force;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Lists the user's folders. */
  public final LCCOperation listUserFolders(String[] ids, Boolean recursive, String fields, Integer limit,
      Integer offset, String sortOrder, Object token, LCCCallback callback) {
    DVOperationFactory$ListUserFoldersOperation op = new DVOperationFactory$ListUserFoldersOperation();
    op.factory = this;
    op.ids = ids;
    op.recursive = recursive;
    op.fields = fields;
    op.limit = limit;
    op.offset = offset;
    op.sortOrder = sortOrder;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Lists folder content by parent or path. */
  public final LCCOperation listFolderContent(String parentId, String fields, Boolean recursive, String path,
      Integer limit, Integer offset, String sortOrder, Object token, LCCCallback callback) {
    // Both parentId and path are accepted, and neither is required here, so choosing between them
    // is up to the operation.
    DVOperationFactory$ListFolderContentOperation op = new DVOperationFactory$ListFolderContentOperation();
    op.factory = this;
    op.parentId = parentId;
    op.fields = fields;
    op.recursive = recursive;
    op.path = path;
    op.limit = limit;
    op.offset = offset;
    op.sortOrder = sortOrder;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Downloads files of a repository; the answer carries the content stream. */
  public final LCCOperation downloadFiles(String folderId, String[] ids, Boolean thumbnail, String name,
      Object token, LCCCallback callback) {
    // thumbnail is a nullable Boolean, stored unchanged alongside the ids array and name.
    DVOperationFactory$DownloadFilesOperation op = new DVOperationFactory$DownloadFilesOperation();
    op.factory = this;
    op.folderId = folderId;
    op.ids = ids;
    op.thumbnail = thumbnail;
    op.name = name;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Downloads one file (or its thumbnail) by parent and name. */
  public final LCCOperation downloadFile(String parentId, Boolean thumbnail, String name, Object token,
      LCCCallback callback) {
    // Unlike downloadFiles, this builder names a single file by parentId and name, with no ids
    // array.
    DVOperationFactory$DownloadFileOperation op = new DVOperationFactory$DownloadFileOperation();
    op.factory = this;
    op.parentId = parentId;
    op.thumbnail = thumbnail;
    op.name = name;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Adds files to a repository. */
  public final LCCOperation uploadFiles(Files files, String name, String folderId, String etag,
      String folderName, Object token, LCCCallback callback) {
    // etag is only stored with the other inputs; this class never reads or compares it.
    DVOperationFactory$UploadFilesOperation op = new DVOperationFactory$UploadFilesOperation();
    op.factory = this;
    op.files = files;
    op.name = name;
    op.folderId = folderId;
    op.etag = etag;
    op.folderName = folderName;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Deletes files of a repository. */
  public final LCCOperation deleteFiles(String[] ids, Boolean force, String path, Object token,
      LCCCallback callback) {
    // force is a nullable Boolean, as in deleteFolders, and goes into the operation unchanged.
    DVOperationFactory$DeleteFilesOperation op = new DVOperationFactory$DeleteFilesOperation();
    op.factory = this;
    op.ids = ids;
    op.force = force;
    op.path = path;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Searches the user's content. */
  public final LCCOperation search(String query, String sortOrder, String[] ids, Integer limit,
      Integer offset, Object token, LCCCallback callback) {
    // query is stored as given; an empty or null query gets no special handling here.
    DVOperationFactory$SearchOperation op = new DVOperationFactory$SearchOperation();
    op.factory = this;
    op.query = query;
    op.sortOrder = sortOrder;
    op.ids = ids;
    op.limit = limit;
    op.offset = offset;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Summary of the user or of one repository. */
  public final LCCOperation getSummary(String fields, Boolean details, String path, String query,
      String sortOrder, String cursor, String mark, String[] ids, Integer limit, Integer offset,
      String repositoryId, Object token, LCCCallback callback) {
    // The widest builder takes thirteen parameters, eleven request inputs plus token and callback,
    // and each goes straight into a same-named field.
    DVOperationFactory$GetSummaryOperation op = new DVOperationFactory$GetSummaryOperation();
    op.factory = this;
    op.fields = fields;
    op.details = details;
    op.path = path;
    op.query = query;
    op.sortOrder = sortOrder;
    op.cursor = cursor;
    op.mark = mark;
    op.ids = ids;
    op.limit = limit;
    op.offset = offset;
    op.repositoryId = repositoryId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** The user's storage usage. */
  public final LCCOperation getUsage(Object token, LCCCallback callback) {
    // Needs only the token and callback; there are no request inputs.
    DVOperationFactory$GetUsageOperation op = new DVOperationFactory$GetUsageOperation();
    op.factory = this;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** The user's record. */
  public final LCCOperation getUser(Object token, LCCCallback callback) {
    // Like getUsage, it takes no request inputs beyond the token and callback.
    DVOperationFactory$GetUserOperation op = new DVOperationFactory$GetUserOperation();
    op.factory = this;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Finds the user's content by path, name and query. */
  public final LCCOperation find(String fields, String path, String query, String sortOrder, String name,
      Object token, LCCCallback callback) {
    DVOperationFactory$FindOperation op = new DVOperationFactory$FindOperation();
    op.factory = this;
    op.fields = fields;
    op.path = path;
    op.query = query;
    op.sortOrder = sortOrder;
    op.name = name;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Creates a snapshot of a repository. */
  public final LCCOperation createSnapshot(String name, String[] ids, String snapshotId, Object token,
      LCCCallback callback) {
    // snapshotId, name and ids are all stored as given; the ids array is shared with the caller.
    DVOperationFactory$CreateSnapshotOperation op = new DVOperationFactory$CreateSnapshotOperation();
    op.factory = this;
    op.name = name;
    op.ids = ids;
    op.snapshotId = snapshotId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Deletes a snapshot. */
  public final LCCOperation deleteSnapshot(String snapshotId, String repositoryId, Object token,
      LCCCallback callback) {
    // Takes repositoryId as well as snapshotId, as getSnapshot does.
    DVOperationFactory$DeleteSnapshotOperation op = new DVOperationFactory$DeleteSnapshotOperation();
    op.factory = this;
    op.snapshotId = snapshotId;
    op.repositoryId = repositoryId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Lists the snapshots of a repository. */
  public final LCCOperation listSnapshots(String snapshotId, Object token, LCCCallback callback) {
    // Takes snapshotId alone, unlike getSnapshot and deleteSnapshot, which also take repositoryId.
    DVOperationFactory$ListSnapshotsOperation op = new DVOperationFactory$ListSnapshotsOperation();
    op.factory = this;
    op.snapshotId = snapshotId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** One snapshot. */
  public final LCCOperation getSnapshot(String snapshotId, String repositoryId, Object token, LCCCallback callback) {
    DVOperationFactory$GetSnapshotOperation op = new DVOperationFactory$GetSnapshotOperation();
    op.factory = this;
    op.snapshotId = snapshotId;
    op.repositoryId = repositoryId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Lists the user's trash. */
  public final LCCOperation listTrash(String[] ids, String name, Integer limit, Integer offset,
      String sortOrder, Boolean details, Object token, LCCCallback callback) {
    // details is a nullable Boolean, passed on unchanged with the paging values limit and offset.
    DVOperationFactory$ListTrashOperation op = new DVOperationFactory$ListTrashOperation();
    op.factory = this;
    op.ids = ids;
    op.name = name;
    op.limit = limit;
    op.offset = offset;
    op.sortOrder = sortOrder;
    op.details = details;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Purges a repository's trash. */
  public final LCCOperation purgeTrash(String trashId, Object token, LCCCallback callback) {
    DVOperationFactory$PurgeTrashOperation op = new DVOperationFactory$PurgeTrashOperation();
    op.factory = this;
    op.trashId = trashId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** The changes of a repository since a cursor. */
  public final LCCOperation getChanges(String cursor, String fields, Object token, LCCCallback callback) {
    // cursor is stored as given; a null or empty cursor gets no special handling in this class.
    DVOperationFactory$GetChangesOperation op = new DVOperationFactory$GetChangesOperation();
    op.factory = this;
    op.cursor = cursor;
    op.fields = fields;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** The full content list of a repository. */
  public final LCCOperation getFullsync(String fullsyncId, Object token, LCCCallback callback) {
    DVOperationFactory$GetFullsyncOperation op = new DVOperationFactory$GetFullsyncOperation();
    op.factory = this;
    op.fullsyncId = fullsyncId;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** System attributes under a parent. */
  public final LCCOperation findSysattr(String parentId, String[] ids, boolean list, String name,
      Object token, LCCCallback callback) {
    // list is a primitive boolean, so unlike the Boolean flags of the other builders it is always
    // true or false, never null.
    DVOperationFactory$FindSysattrOperation op = new DVOperationFactory$FindSysattrOperation();
    op.factory = this;
    op.parentId = parentId;
    op.ids = ids;
    op.list = list;
    op.name = name;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** System attributes by name or ids. */
  public final LCCOperation getSysattr(String[] ids, boolean list, String name, Object token, LCCCallback callback) {
    // Takes the same inputs as findSysattr, minus parentId.
    DVOperationFactory$GetSysattrOperation op = new DVOperationFactory$GetSysattrOperation();
    op.factory = this;
    op.ids = ids;
    op.list = list;
    op.name = name;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Content already stored with the SHA-256 of the local file at path. */
  public final LCCOperation findContent(String path, Object token, LCCCallback callback) {
    // Only the local path is passed; computeSha256 in this class is the helper that hashes a file
    // at such a path.
    DVOperationFactory$FindContentOperation op = new DVOperationFactory$FindContentOperation();
    op.factory = this;
    op.path = path;
    op.token = token;
    op.callback = callback;
    return start(op, callback);
  }

  /** Gives the operation its callback and runs it. */
  private static LCCOperation start(DVOperationFactory$DVLCCOperation op, LCCCallback callback) {
    // run executes synchronously on the caller's thread, so buildOperation and the REST
    // operation's run both finish before start returns. Any Throwable from them reaches
    // callback.onError instead of the caller.
    op.callback = callback;
    op.run();
    // The returned operation's operation field holds the built REST operation, or stays null if
    // buildOperation threw.
    return op;
  }
}

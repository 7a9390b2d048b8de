/*
 * Implements RemoteStorageManager against the DV cloud service. Each remote call builds a fresh
 * operation object that shares this manager's log, configuration, authHelper and api. The call
 * registers that object in transferStatus, runs it, and clears the registration in a finally
 * block, so the slot is empty again even when the call throws. Repository setup first checks
 * existence with RepoExistsCloudOperation, then creates or deletes. AuthHeadersInterceptor adds
 * the platform and Authorization headers to each request, taking the token that authHelper cached
 * during authentication.
 */
package com.minonia.mct.sdk.transfer.dv;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.Repository;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.mct.sdk.transfer.dv.operations.CloudAuthHelper;
import com.minonia.mct.sdk.transfer.dv.operations.CloudFile;
import com.minonia.mct.sdk.transfer.dv.operations.CreateRepositoryCloudOperation;
import com.minonia.mct.sdk.transfer.dv.operations.DeleteRepositoryCloudOperation;
import com.minonia.mct.sdk.transfer.dv.operations.DownloadTransferOperation;
import com.minonia.mct.sdk.transfer.dv.operations.GetFolderCloudOperation;
import com.minonia.mct.sdk.transfer.dv.operations.RepoExistsCloudOperation;
import com.minonia.mct.sdk.transfer.dv.operations.TransferStatus;
import com.minonia.mct.sdk.transfer.dv.operations.UploadTransferOperation;
import com.minonia.mct.sdk.transfer.dv.operations.UsageInfoCloudOperation;
import com.minonia.p2p.utilities.Version;
import com.minonia.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;

public class DvRemoteStorageManager implements RemoteStorageManager {
	private TransferStatus transferStatus;
	private ArrayList<String> knownFileIds;
	private Log log;
	private DvApi api;
	/**
	 * Package-private so AuthHeadersInterceptor can read the cached token; CloudOperation.run
	 * calls its authenticate before the first request.
	 */
	CloudAuthHelper authHelper;
	DvConfiguration configuration;

	@Override
	public final String getBaseUrl() {
		return "cloud";
	}

	@Override
	public final Version getClientVersion() {
		return null;
	}

	@Override
	public final Version getServerVersion() {
		return null;
	}

	@Override
	public final StorageObject parseStorageObject(JSONObject jsonObject) throws JSONException {
		// Only JSON tagged CLOUDFILE in jsonType becomes a CloudFile; any other tag returns null,
		// and a missing jsonType key makes getString throw JSONException.
		if ("CLOUDFILE".equals(jsonObject.getString("jsonType"))) {
			return new CloudFile(jsonObject);
		}

		return null;
	}

	@Override
	public final void close() {
		// authHelper.cancel marks transferStatus cancelled, but the next
		// CloudAuthHelper.authenticate call resets that flag to false.
		log.debug("DVRemoteStorageManager", "cancel()");
		authHelper.cancel();
		transferStatus.cancel();
	}

	@Override
	public final Folder getFolder(Folder folder) throws RemoteStorageManager.RemoteStorageManagerException {
		GetFolderCloudOperation getFolderCloudOperation = new GetFolderCloudOperation(log, configuration, authHelper, api);
		try {
			transferStatus.setCloudOperation(getFolderCloudOperation);
			// run throws RemoteStorageManagerException instead of returning null, so the cast
			// value is never null; the finally clears the registered operation on both paths.
			return (Folder) getFolderCloudOperation.run(folder);
		} finally {
			transferStatus.setCloudOperation(null);
		}
	}

	@Override
	public final File downloadFile(File file, RemoteStorageManager.TransferCallback callback) throws RemoteStorageManager.RemoteStorageManagerException {
		log.debug("DVRemoteStorageManager", "downloadFile(%s, ...)", file);
		// The result of contains is discarded, so this line has no effect on the download.
		knownFileIds.contains(file.getObjId());

		try {
			DownloadTransferOperation downloadTransferOperation = new DownloadTransferOperation(log, configuration,
					authHelper, api);
			// Registered only for the transfer's duration, so transferStatus refers to the running
			// download and to nothing once it ends.
			transferStatus.setTransferOperation(downloadTransferOperation);

			return downloadTransferOperation
					.transferFile(file, callback);
		} finally {
			transferStatus.setTransferOperation(null);
		}
	}

	@Override
	public final File uploadFile(File file, RemoteStorageManager.TransferCallback callback)
			throws RemoteStorageManager.RemoteStorageManagerException {
		log.debug("DVRemoteStorageManager", "createFile(%s, ...)", file);

		try {
			UploadTransferOperation uploadTransferOperation = new UploadTransferOperation(log, configuration,
					authHelper, api);
			// Same register, run and clear pattern as downloadFile, with an upload operation.
			transferStatus.setTransferOperation(uploadTransferOperation);

			return uploadTransferOperation
					.transferFile(file, callback);
		} finally {
			transferStatus.setTransferOperation(null);
		}
	}

	/**
	 * Deletes the configured repository if it exists.
	 */
	@Override
	public final void connect() throws RemoteStorageManager.RemoteStorageManagerException {
		log.debug("DVRemoteStorageManager", "deleteRepository()");
		// Existence is checked by its own CloudOperation, with its own authentication and retries,
		// before a second operation deletes the repository named by the configuration.
		if (repositoryExists()) {
			DeleteRepositoryCloudOperation deleteRepositoryCloudOperation = new DeleteRepositoryCloudOperation(log, this.configuration, this.authHelper, api);
			try {
				transferStatus.setCloudOperation(deleteRepositoryCloudOperation);
				deleteRepositoryCloudOperation.run(configuration.getRepositoryName());
			} finally {
				transferStatus.setCloudOperation(null);
			}
		} else {
			log.debug("DVRemoteStorageManager", "deleteRepository: Repo does not exist, nothing to do, success");
		}
	}

	private boolean repositoryExists() throws RemoteStorageManager.RemoteStorageManagerException {
		RepoExistsCloudOperation cloudOperation = new RepoExistsCloudOperation(log, configuration, authHelper, api);
		try {
			transferStatus.setCloudOperation(cloudOperation);

			// run never returns null, so unboxing this Boolean cannot meet a null.
			return (Boolean) cloudOperation.run();
		} finally {
			transferStatus.setCloudOperation(null);
		}
	}

	@Override
	public final Repository createRepository() throws RemoteStorageManager.RemoteStorageManagerException {
		log.debug("DVRemoteStorageManager", "createRepository()");
		// The same existence check as connect, inverted: creation runs only when the repository is
		// absent.
		if (!repositoryExists()) {
			CreateRepositoryCloudOperation createRepositoryCloudOperation = new CreateRepositoryCloudOperation(log, this.configuration, this.authHelper, api);
			try {
				transferStatus.setCloudOperation(createRepositoryCloudOperation);
				// Only the name is passed, so CreateRepositoryCloudOperation adds no creation_time
				// attribute; its Boolean result is not read here, and only a thrown exception
				// stops this method.
				createRepositoryCloudOperation.run(configuration.getRepositoryName());
			} finally {
				transferStatus.setCloudOperation(null);
			}
		} else {
			log.debug("DVRemoteStorageManager", "createRepository: Repo already exists, nothing to do, success");
		}

		// The returned Repository is built from the configured name alone, and is the same whether
		// the repository was just created or already existed.
		Repository repository = new Repository(configuration.getRepositoryName());
		log.debug("DVRemoteStorageManager", "createRepository: %s", repository);
		return repository;
	}


	@Override
	public final UsageInfo getUsageInfo() throws RemoteStorageManager.RemoteStorageManagerException {
		UsageInfoCloudOperation usageInfoCloudOperation = new UsageInfoCloudOperation(log, this.configuration, this.authHelper, api);
		try {
			transferStatus.setCloudOperation(usageInfoCloudOperation);
			return (UsageInfo) usageInfoCloudOperation.run();
		} finally {
			transferStatus.setCloudOperation(null);
		}
	}

	/**
	 * Retrofit request hook: every request gets X-Client-Platform HANDSET and an Authorization
	 * value that configuration builds from authHelper's cached token string.
	 */
	static class AuthHeadersInterceptor
		implements RequestInterceptor {
		DvRemoteStorageManager storageManager;

		@Override
		public void intercept(RequestInterceptor.RequestFacade request) {
			request.addHeader("X-Client-Platform", "HANDSET");
			// authHelper.getToken returns the token from the last authenticate call and null
			// before any call, so this line needs authenticate to have run first.
			request.addHeader("Authorization", storageManager.configuration.buildAuthorization(storageManager.authHelper.getToken().getToken()));
		}
	}
}

/*
 * Implements the SDK's remote storage interface against a REST service by turning each call into
 * an operation object from the dv operations package, all sharing one Retrofit-built DvApi. Calls
 * at the repository level first ask the server whether the repository exists and then run at most
 * one create, delete or usage operation. Each running operation is registered with the shared
 * TransferStatus for as long as it runs and cleared in a finally block, so close() on another
 * thread can cancel it. A request interceptor adds a platform header, path parameters and an
 * Authorization header to every HTTP call, reading the token from the shared CloudAuthHelper at
 * request time.
 */
package com.minonia.mct.android.ui.launcher;



import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.Repository;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.mct.sdk.transfer.dv.AuthenticationCallback;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.mct.sdk.transfer.dv.operations.CloudAuthHelper;
import com.minonia.mct.sdk.transfer.dv.operations.CloudFile;
import com.minonia.mct.sdk.transfer.dv.operations.CreateRepositoryCloudOperation;
import com.minonia.mct.sdk.transfer.dv.operations.DeleteRepositoryCloudOperation;
import com.minonia.mct.sdk.transfer.dv.operations.DownloadTransferOperation;
import com.minonia.mct.sdk.transfer.dv.operations.GetFolderCloudOperation;
import com.minonia.mct.sdk.transfer.dv.operations.RepoExistsCloudOperation;
import com.minonia.mct.sdk.transfer.dv.operations.TransferOperation;
import com.minonia.mct.sdk.transfer.dv.operations.TransferStatus;
import com.minonia.mct.sdk.transfer.dv.operations.UploadTransferOperation;
import com.minonia.mct.sdk.transfer.dv.operations.UsageInfoCloudOperation;
import com.minonia.p2p.utilities.Version;
import com.minonia.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.SimpleXMLConverter;

/**
 * One instance owns one TransferStatus, one CloudAuthHelper and one DvApi, all built in the
 * constructor and reused by every call.
 */
public class DvRemoteStorageManager implements RemoteStorageManager {
	
    private final AuthenticationCallback authCallback;
    private final Log log;
    final DvConfiguration configuration;
    /**
     * Holds the operation currently running, with separate setters for cloud operations and file
     * transfers; the methods below set it before running and reset it to null afterwards.
     */
    private final TransferStatus transferStatus;
    /**
     * Passed to every operation and read by the interceptor on each request, so all calls share
     * one authentication state.
     */
    final CloudAuthHelper authHelper;
    private final RestAdapter restAdapter;
    private final DvApi api;
    
    
    /**
     * These are object ids with a leading slash, compared by exact string match against
     * File.getObjId() in uploadFile.
     */
    private final ArrayList<String> syncFileNames = new ArrayList<String>() {{
        add("/inventory.txt");
        add("/dc.txt");
        add("/contacts.sync.vcf");
        add("/calllogs.sync.json");
        add("/sms.sync.json");
        add("/mms.sync.json");
        add("/mms.sync.attachments.zip");
    }};
    
    /**
     * The order matters: TransferStatus must exist before CloudAuthHelper, which takes it. The
     * adapter is built after configuration is set because the endpoint comes from it.
     * requestInterceptor, though declared at the end of the class, is a field initializer and runs
     * before this body, so it is not null when it is passed to the builder.
     */
    public DvRemoteStorageManager(Log log, DvConfiguration configuration, AuthenticationCallback authCallback) {
        this.log = log;
        this.configuration = configuration;
        this.authCallback = authCallback;
        transferStatus = new TransferStatus(this.log);
        authHelper = new CloudAuthHelper(this.log, transferStatus, this.authCallback);
        restAdapter = new RestAdapter.Builder()
        .setRequestInterceptor(requestInterceptor)
        .setEndpoint(configuration.getEndpoint())
        .setConverter(new SimpleXMLConverter())
        .setLogLevel(log.isDebugEnabled() ? RestAdapter.LogLevel.HEADERS_AND_ARGS : RestAdapter.LogLevel.NONE)
        .build();
        api = restAdapter.create(DvApi.class);
    }

    @Override
    public final String getBaseUrl() {
    	// A fixed label, not the configured endpoint that the adapter actually calls.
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
    public final StorageObject parseStorageObject(JSONObject json) throws JSONException {
        // only CloudFile objects are supported
        if ("CLOUDFILE".equals(json.getString("jsonType"))) {
            return new CloudFile(json);
        }
        // Any other jsonType value ends here with null, and JSON without a jsonType key makes
        // getString throw JSONException before this point.
        return null;
    }

    /**
     * for DvRemoteStorageManager, this only cancels any active upload/download/auth operation
     */
    @Override
    public final void close() {
    	log.debug("DVRemoteStorageManager", "cancel()");
    	
    	// Only cancels. No field and no adapter is cleared here, so the instance keeps the same
    	// objects afterwards.
    	authHelper.cancel();
    	transferStatus.cancel();
    }

    public final void deleteRepository() throws RemoteStorageManager.RemoteStorageManagerException {
        log.debug("DVRemoteStorageManager", "deleteRepository()");
        
        // A missing repository counts as success, so a second delete after a first one only costs
        // the existence check.
        if (repositoryExists()) {
            DeleteRepositoryCloudOperation op = new DeleteRepositoryCloudOperation(log, configuration, authHelper, api);
            try {
                transferStatus.setCloudOperation(op);
                // The repository name comes from configuration, the same value the interceptor
                // puts in the path. Failures propagate after the finally block clears the slot.
                op.run(configuration.getRepositoryName());
            } finally {
                transferStatus.setCloudOperation(null);
            }
        } else {
            log.debug("DVRemoteStorageManager", "deleteRepository: Repo does not exist, nothing to do, success");
        }
    }

    @Override
    public final Folder getFolder(Folder destination) throws RemoteStorageManager.RemoteStorageManagerException {
        GetFolderCloudOperation op = new GetFolderCloudOperation(log, configuration, authHelper, api);
        try {
            transferStatus.setCloudOperation(op);
            // The cast relies on op.run returning a Folder; any other type would throw
            // ClassCastException here.
            return (Folder) op.run(destination);
        } finally {
            transferStatus.setCloudOperation(null);
        }
    }

    @Override
    public final File downloadFile(File destination, RemoteStorageManager.TransferCallback callback) throws RemoteStorageManager.RemoteStorageManagerException {

        log.debug("DVRemoteStorageManager", "createFile(%s, ...)", destination);

        try {
            // the SDK calls downloadFile to fetch a file (Mct, ServiceWrapper)
            TransferOperation op = new DownloadTransferOperation(log, configuration, authHelper, api);
            // Registering the transfer lets close() cancel it from another thread. The finally block
            // clears it whether the download returns or throws.
            transferStatus.setTransferOperation(op);
            // The catch below only logs and rethrows, so callers see the same exception they would
            // see without it.
            return op.transferFile(destination, callback);
        } catch (RemoteStorageManager.RemoteStorageManagerException e) {
            log.debug("DVRemoteStorageManager", "Exception in createFile ");
            throw e;
        } finally {
            transferStatus.setTransferOperation(null);
        }

    }

    /**
     * Creates the repository if it does not exist yet.
     */
    /** Connecting makes sure the repository exists (createRepository creates it when missing). */
    @Override
    public final void connect() throws RemoteStorageManager.RemoteStorageManagerException {
        createRepository();
    }

    @Override
    public final Repository createRepository() throws RemoteStorageManager.RemoteStorageManagerException {
        log.debug("DVRemoteStorageManager", "createRepository(%s)", configuration.getRepositoryName());
        // On a new account the check returns false and the create runs; on a second call it
        // returns true and the create is skipped. Both paths return a Repository with the same
        // configured name.
        if (!repositoryExists()) {
            CreateRepositoryCloudOperation op = new CreateRepositoryCloudOperation(log, configuration, authHelper, api);
            try {
                transferStatus.setCloudOperation(op);
                op.run(configuration.getRepositoryName());
            } finally {
                transferStatus.setCloudOperation(null);
            }
        } else {
            log.debug("DVRemoteStorageManager", "createRepository: Repo already exists, nothing to do, success");
        }

        // Built locally from the configured name, not from a server response, so it carries only
        // that name.
        Repository repo = new Repository(configuration.getRepositoryName());

        log.debug("DVRemoteStorageManager", "createRepository %s: %s", configuration.getRepositoryName(), repo);

        return repo;
    }

    @Override
    public final UsageInfo getUsageInfo() throws RemoteStorageManager.RemoteStorageManagerException {
        UsageInfo usageInfo = null;
        // When the repository is missing, no usage request is made and null is returned, so
        // callers must handle null.
        if (repositoryExists()) {
            UsageInfoCloudOperation op = new UsageInfoCloudOperation(log, configuration, authHelper, api);
            try {
                transferStatus.setCloudOperation(op);
                usageInfo = (UsageInfo) op.run();
            } finally {
                transferStatus.setCloudOperation(null);
            }
        }
        return usageInfo;
    }

    @Override
    public final File uploadFile(File source, RemoteStorageManager.TransferCallback callback) throws RemoteStorageManager.RemoteStorageManagerException {
    	log.debug("DVRemoteStorageManager", "downloadFile(%s, ...)", source);
    	
        if (syncFileNames.contains(source.getObjId())) {
        	/*
        	 * DO Nothing
        	 */
        }

        try {
            // Unlike downloadFile, no catch here, so exceptions pass straight through after the
            // slot is cleared.
            TransferOperation op = new UploadTransferOperation(log, configuration, authHelper, api);
            // As in downloadFile, the transfer is registered only while it runs, so close() can
            // cancel it mid-transfer.
            transferStatus.setTransferOperation(op);
            return op.transferFile(source, callback);
        } finally {
            transferStatus.setTransferOperation(null);
        }
    }
    
    /**
     * Each call makes its own existence check against the server. deleteRepository, createRepository
     * and getUsageInfo each start with one, so each costs one extra round trip.
     */
    private boolean repositoryExists() throws RemoteStorageManager.RemoteStorageManagerException {
        RepoExistsCloudOperation op = new RepoExistsCloudOperation(log, configuration, authHelper, api);
        try {
            transferStatus.setCloudOperation(op);
            // Unboxing the result means a null return from run would throw NullPointerException,
            // not read as false.
            return (Boolean) op.run();
        } finally {
            transferStatus.setCloudOperation(null);
        }
    }
    
    final RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            // Runs before each Retrofit request built from this adapter, at request time rather
            // than at construction.
            request.addHeader("X-Client-Platform", "HANDSET");
            // the path placeholders of DvApi: the signed-in user ("me") and the app's repository
            request.addPathParam("userUid", "me");
            request.addPathParam("repository", configuration.getRepositoryName());
            // The token is read on every request, so a token that authHelper replaces is used by
            // the next call without rebuilding the adapter.
            request.addHeader("Authorization", configuration.buildAuthorization(authHelper.getToken().getToken()));
        }
    };
}

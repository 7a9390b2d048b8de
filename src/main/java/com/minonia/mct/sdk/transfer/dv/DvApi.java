package com.minonia.mct.sdk.transfer.dv;

import com.minonia.mct.sdk.transfer.dv.model.Files;
import com.minonia.mct.sdk.transfer.dv.model.Folder;
import com.minonia.mct.sdk.transfer.dv.model.Repositories;
import com.minonia.mct.sdk.transfer.dv.model.Repository;
import com.minonia.mct.sdk.transfer.dv.model.Usage;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.mime.TypedOutput;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Every endpoint sends the dv-1.11 XML Accept header. The path placeholders are not bound by
 * parameters here: the storage manager's request interceptor fills them.
 */
public interface DvApi {
    @GET("/user/{userUid}/repository")
    @Headers("Accept: application/vnd.bridato.dv-1.11+xml")
    Repositories listRepositories();

    @POST("/user/{userUid}/repository")
    @Headers({ "Accept: application/vnd.bridato.dv-1.11+xml", "Content-Type: application/vnd.bridato.dv-1.11+xml" })
    Repository createRepository(@Body Repository repository);

    @GET("/user/{userUid}/usage")
    @Headers("Accept: application/vnd.bridato.dv-1.11+xml")
    Usage getUsage();

    @DELETE("/user/{userUid}/repository/{repository}")
    @Headers("Accept: application/vnd.bridato.dv-1.11+xml")
    Response deleteRepository();

    /**
     * This is a POST because it carries a query for files, not an upload.
     */
    @Headers("Accept: application/vnd.bridato.dv-1.11+xml")
    @POST("/user/{userUid}/repository/{repository}/file")
    Files queryFiles(@Body TypedOutput metadataAndContent);

    /**
     * The response transformation header asks the server for the slimBrowseAllFiles view of the
     * folder. One page of the folder at path: page counts from 1, pageSize items a page.
     */
    @GET("/user/{userUid}/repository/{repository}/folder")
    @Headers({ "Accept: application/vnd.bridato.dv-1.11+xml", "X-Vault-Response-Transformation: slimBrowseAllFiles" })
    Folder getFolder(@Query("path") String path, @Query("page") int page, @Query("pageSize") int pageSize);

    @DELETE("/user/{userUid}/repository/{repository}/file")
    @Headers("Accept: application/vnd.bridato.dv-1.11+xml")
    Response deleteFile(@Query("path") String path);

    @DELETE("/user/{userUid}/repository/{repository}/folder")
    @Headers("Accept: application/vnd.bridato.dv-1.11+xml")
    Response deleteFolder(@Query("path") String path);
}

package com.minonia.mct.sdk.transfer.dv.operations;

import static org.junit.Assert.assertEquals;

import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.dv.AuthenticationInfo;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import retrofit.client.Header;
import retrofit.client.Response;

/** Deleting a vault item names the item: its path goes with the folder or file delete. */
public class DeleteFileOrFolderCloudOperationTest {

    @Test
    public void theDeleteCarriesThePathOfTheFolderOrFile() throws Exception {
        final List<Object> calls = new ArrayList<Object>();
        DvApi api = (DvApi) Proxy.newProxyInstance(DvApi.class.getClassLoader(), new Class<?>[] { DvApi.class },
                (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.asList(args));
                    return new Response("http://127.0.0.1/", 200, "OK", Collections.<Header>emptyList(), null);
                });
        Log log = new LogImpl();
        CloudAuthHelper authHelper = new CloudAuthHelper(log, new TransferStatus(log), forceNew -> new AuthenticationInfo("token-1", "secret"));

        assertEquals(Boolean.TRUE, new DeleteFileOrFolderCloudOperation(log, null, authHelper, api).run(new Folder("/photos/")));
        assertEquals(Boolean.TRUE, new DeleteFileOrFolderCloudOperation(log, null, authHelper, api).run(new File("/photos/beach.jpg")));
        assertEquals(Arrays.asList("deleteFolder[/photos/]", "deleteFile[/photos/beach.jpg]"), calls);
    }
}

package com.minonia.mct.sdk.transfer.dv;

import retrofit.RequestInterceptor;

/**
 * Adds the platform and Authorization headers to every request. It reads the cached token, so
 * authenticate must have run first or getToken() returns null and this throws.
 */
class DvRemoteStorageManager$2
        implements RequestInterceptor {
   DvRemoteStorageManager storageManager;

   @Override
   public void intercept(RequestInterceptor.RequestFacade request) {
      request.addHeader("X-Client-Platform", "HANDSET");
      request.addHeader("Authorization", storageManager.configuration.buildAuthorization(storageManager.authHelper.getToken().getToken()));
   }
}

/*
 * Fetches account storage usage from the api and copies its available and total values into a
 * UsageInfo, which processResult returns unchanged.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.mct.sdk.transfer.dv.model.Usage;
import com.minonia.util.Log;

public class UsageInfoCloudOperation extends CloudOperation {

    public UsageInfoCloudOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api) {
        super(log, configuration, authHelper, api);
    }

    @Override
    protected final Object performOperation(Object... params) {
        // There is no error handling here, so any exception from getUsage leaves this method.
        Usage usage = api.getUsage();
        UsageInfo info = new UsageInfo();
        info.setAvailable(usage.available);
        info.setTotal(usage.total);
        return info;
    }

    @Override
    protected final Object processResult(Object result, Object... params) {
        return (UsageInfo)result;
    }
}

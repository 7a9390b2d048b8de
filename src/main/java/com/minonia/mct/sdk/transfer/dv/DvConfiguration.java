/*
 * Supplies the DV base URL, repository name, extra headers and temp directory, and turns an access
 * token into the Authorization value.
 */
package com.minonia.mct.sdk.transfer.dv;

import java.io.File;
import java.util.Map;

public interface DvConfiguration {
    String buildAuthorization(final String accessToken);

    /** Base URL of the DV service. */
    String getEndpoint();

    String getRepositoryName();

    Map<String, String> getHeaders();

    File getTempDir();
}

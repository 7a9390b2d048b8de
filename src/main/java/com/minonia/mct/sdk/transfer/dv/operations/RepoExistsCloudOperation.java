/*
 * Checks whether the repository named in the configuration is among those the api lists.
 * fetchRepositories calls the listing endpoint and turns most HTTP failures into an empty
 * Repositories, while network errors and 401/403 responses propagate. processResult then searches
 * the list for an exact, case-sensitive name match.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.mct.sdk.transfer.dv.model.Repositories;
import com.minonia.mct.sdk.transfer.dv.model.Repository;
import com.minonia.util.Log;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RepoExistsCloudOperation extends CloudOperation {

    public RepoExistsCloudOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api) {
        super(log, configuration, authHelper, api);
    }

    @Override
    protected final Object performOperation(Object... params) {
        return fetchRepositories();
    }

    @Override
    protected final Object processResult(Object result, Object... params) {
        Repositories response = (Repositories) result;
        String repository = configuration.getRepositoryName();
        boolean repositoryExists = false;
        // A null configured name or a null repository list gives false without searching.
        if (repository != null && response.repositories != null) {
            for (Repository item : response.repositories) {
                String repoName = item.name;
                if (repository.equals(repoName)) {
                    repositoryExists = true;
                    break;
                }
            }
        }
        return repositoryExists;
    }

    private Repositories fetchRepositories() {
        Repositories response = null;
        try {
            response = api.listRepositories();
        } catch (RetrofitError ex) {
            Response res = ex.getResponse();
            // A RetrofitError with no response, such as a network failure, is given status -1, so
            // it falls in the rethrown group.
            int status = (res == null) ? -1 : res.getStatus();
            // network and authorization failures are passed on; other errors mean no repositories
            if (status == -1 || status == 403 || status == 401) {
                throw ex;
            }
        }
        if (response == null) {
            response = new Repositories();
        }
        return response;
    }
}

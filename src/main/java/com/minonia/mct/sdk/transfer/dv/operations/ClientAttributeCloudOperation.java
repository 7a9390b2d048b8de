/*
 * Looks up the client attributes of the configured repository: performOperation lists all
 * repositories, and processResult picks the one whose name matches.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.dv.model.ClientAttribute;
import com.minonia.mct.sdk.transfer.dv.model.Repositories;
import com.minonia.mct.sdk.transfer.dv.model.Repository;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Try to retrieve the client attribute list for the given repository
 * 
 */
public class ClientAttributeCloudOperation extends CloudOperation<Void, Repositories, List<ClientAttribute>> {
	@Override
	protected final List<ClientAttribute> processResult(Repositories result, Void... params) {
		List<ClientAttribute> clientAttributes = null;

		Repositories repositories = result;
		String repositoryName = configuration.getRepositoryName();
		// The first match wins; a null name, a null list or no match returns null, and
		// CloudOperation.run then throws "Got null result".
		if (repositoryName != null && repositories.repositories != null) {
			for (Repository repository : repositories.repositories) {
				if (repositoryName.equals(repository.name)) {
					clientAttributes = repository.clientAttributes;
					break;
				}
			}
		}

		return clientAttributes;
	}

	@Override
	protected final Repositories performOperation(Void[] params) {
		return fetchRepositories();
	}

	private Repositories fetchRepositories() {
		Repositories repositories;
		try {
			repositories = api.listRepositories();
		} catch (RetrofitError e) {
			Response response = e.getResponse();
			int statusCode = response == null ? -1 : response.getStatus();

			// No response means a network error, and 401 and 403 are rethrown so
			// CloudOperation.run can renew the token and retry. Other statuses, such as 404, fall
			// through to an empty Repositories, which finds no match.
			if (statusCode == -1 || statusCode == 403 || statusCode == 401) {
				// network problems or authentication problems are re-raised
				throw e;
			}

			repositories = null;
		}
		if (repositories == null) {
			repositories = new Repositories();
		}
		return repositories;
	}

	protected ClientAttributeCloudOperation() {
		super(null, null, null, null);
	}
}

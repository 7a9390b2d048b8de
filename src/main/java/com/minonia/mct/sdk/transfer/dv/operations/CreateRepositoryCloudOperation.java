/*
 * Creates a DV repository: params[0] is the name, and an optional non-null params[1] becomes a
 * creation_time client attribute. The result is whether the server echoed the same name.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.mct.sdk.transfer.dv.model.ClientAttribute;
import com.minonia.mct.sdk.transfer.dv.model.Repository;
import com.minonia.util.Log;

import java.util.ArrayList;

public class CreateRepositoryCloudOperation extends CloudOperation<String, Boolean, Boolean> {

	public CreateRepositoryCloudOperation(Log log, DvConfiguration configuration,
			CloudAuthHelper authHelper, DvApi api) {
		super(log, configuration, authHelper, api);
	}

	@Override
	protected final Boolean performOperation(String[] params) {
		Repository repository = new Repository();
		repository.name = params[0];
		if (params.length > 1 && params[1] != null) {
			ClientAttribute attribute = new ClientAttribute();
			attribute.name = "creation_time";
			attribute.value = params[1];

			repository.clientAttributes = new ArrayList<ClientAttribute>();
			repository.clientAttributes.add(attribute);
		}

		Repository created = api.createRepository(repository);

		// Example: sending the name backup and receiving a repository named backup gives true; a
		// null or different returned name gives false, which processResult passes on unchanged, so
		// run returns it.
		return repository.name.equals(created.name);
	}

	@Override
	protected final Boolean processResult(Boolean operationResult, String[] params) {
		return operationResult ;
	}
}

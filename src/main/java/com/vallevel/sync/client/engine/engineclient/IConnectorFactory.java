package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;

import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.TConnectorParameters;

import java.io.IOException;
import java.util.Map;

/**
 * Builds the data connectors of the databases that the engine syncs.
 */
public interface IConnectorFactory {

	void setAccountController(AccountController ac);

	IDataConnector createConnector(int databaseId, Context c) throws IOException;

	int[] getConnectorIds();

	Map<String, String> getConnectorOptions(int id);

	int getConnectorTypeId(String db);

	boolean supportsConnector(int connectorId);

	TConnectorParameters createConnectorParameters(int connectorType, Context c, String connectorParameterClassName,
			boolean isFirstSync, Map<String, String> connectorOptions);
}

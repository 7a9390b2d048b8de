package com.vallevel.sync.client.connector;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.IListAdditionalPIMFactory;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds the additional PIM objects for one connector from the configs collected in
 * createConnector.
 */
public class BConnectorFactory$BListAdditionalPIMFactory implements IListAdditionalPIMFactory
{
	final BConnectorFactory connectorFactory;
	ArrayList<Map<String, String>> configs;

	private BConnectorFactory$BListAdditionalPIMFactory(final BConnectorFactory connectorFactory) {
		this.connectorFactory = connectorFactory;
		configs = new ArrayList<Map<String, String>>();
	}

	// Package-level constructor used by BConnectorFactory
	BConnectorFactory$BListAdditionalPIMFactory(final BConnectorFactory connectorFactory, final byte unused) {
		this(connectorFactory);
	}

	@Override
	public final ListIAdditionalPIM create() {
		// Reuses the list owned by the outer factory. Any list returned by an earlier call is
		// cleared and refilled, so callers must not keep it between calls.
		if(this.connectorFactory.listAdditionalPIM == null)
			this.connectorFactory.listAdditionalPIM = new ListIAdditionalPIM();
		else
			this.connectorFactory.listAdditionalPIM.clear();

		final int len = configs.size();
		IAdditionalPIM apim;

		for(int i = 0; i < len; ++i) {
			// A config that fails to load or configure is logged and skipped, so the returned list
			// can be shorter than configs, or empty.
			try {
				apim = (IAdditionalPIM) Class.forName(configs.get(i).get("value")).newInstance();
				apim.configure(configs.get(i));
				this.connectorFactory.listAdditionalPIM.add(apim);
			} catch (Exception e) {
				Log.e(CoreConfig.logTag, "BConnectorFactory - newListIAdditionalPIM(): ", e);
			}
		}
		return this.connectorFactory.listAdditionalPIM;
	}
}

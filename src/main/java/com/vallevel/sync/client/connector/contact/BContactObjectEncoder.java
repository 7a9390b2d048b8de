package com.vallevel.sync.client.connector.contact;

import com.vallevel.sync.client.pim.BPimObjectEncoder;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.PIMList;

import java.util.Map;

/**
 * vCard encoder of the contact connector: the contact fields that AndroidDevice.registerFields
 * declares for type 5, in the vCard version given (2.1 by default).
 */
public class BContactObjectEncoder extends BPimObjectEncoder {

	public BContactObjectEncoder(String version, PIMList pimList, Map<String, String> params,
			ListIAdditionalPIM additionalPim, boolean compatMode) {
		super(pimList, "BEGIN:VCARD\r\nVERSION:" + (version != null ? version : "2.1") + "\r\n",
				"END:VCARD\r\n", -1, 0, 0, 0, params);
		this.additionalPim = additionalPim;
		this.context = compatMode;
	}

	@Override
	protected String getObjectId() {
		return "contactinfos";
	}

	@Override
	protected int getVersion() {
		return 5;
	}
}

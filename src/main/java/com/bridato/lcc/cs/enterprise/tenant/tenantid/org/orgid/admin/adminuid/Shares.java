package com.bridato.lcc.cs.enterprise.tenant.tenantid.org.orgid.admin.adminuid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "enterprise/tenant/{tenantId}/org/{orgId}/admin/{adminUid}/shares".
 */
public class Shares extends RESTResource {

	public Shares(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String tenantId, String orgId, String adminUid) {
		super(dispatcher, httpUtils, server, version, headers, "enterprise/tenant/{tenantId}/org/{orgId}/admin/{adminUid}/shares", tenantId, orgId, adminUid);
	}

	/** Lists the organisation's shares for its admin. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String filter, String sortBy, String createdAfter, String createdBefore, String offset, String limit, String pageToken, String fields, String userUid, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "filter", filter, "sortBy", sortBy, "createdAfter", createdAfter, "createdBefore", createdBefore, "offset", offset, "limit", limit, "pageToken", pageToken, "fields", fields, "userUid", userUid);
	}
}

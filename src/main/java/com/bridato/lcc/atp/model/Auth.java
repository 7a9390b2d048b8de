package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;

/**
 * The answer of a Wrap exchange: the user's uid and MSISDN and the ATP token.
 */
public class Auth extends LCCObject {

	private String userUid;
	private String msisdn;
	private Token token;

	public Auth() {
		this.typeName = "auth";
	}

	public final void setUserUid(String userUid) { this.userUid = userUid; }
	public final void setMsisdn(String msisdn) { this.msisdn = msisdn; }
	public final void setToken(Token token) { this.token = token; }

	public final String getUserUid() { return userUid; }
	public final String getMsisdn() { return msisdn; }
	public final Token getToken() { return token; }
}

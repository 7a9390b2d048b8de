package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;

/**
 * One error of an ATP error answer: code, message, and where given a captcha, the SNS uid and a
 * status code.
 */
public class Error extends LCCObject {

	private String code;
	private String message;
	private Captcha captcha;
	private String snsUid;
	private Integer statusCode;

	public Error() {
		this.typeName = "error";
	}

	public final void setCode(String code) { this.code = code; }
	public final void setMessage(String message) { this.message = message; }
	public final void setCaptcha(Captcha captcha) { this.captcha = captcha; }
	public final void setSnsUid(String snsUid) { this.snsUid = snsUid; }
	public final void setStatusCode(Integer statusCode) { this.statusCode = statusCode; }

	public final String getCode() { return code; }
	public final String getMessage() { return message; }
	public final Captcha getCaptcha() { return captcha; }
	public final String getSnsUid() { return snsUid; }
	public final Integer getStatusCode() { return statusCode; }
}

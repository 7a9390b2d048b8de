package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;

/**
 * A captcha the server asks for: the image and the token that goes back with the answer.
 */
public class Captcha extends LCCObject {

	private String captchaImage;
	private String captchaToken;

	public Captcha() {
		this.typeName = "captcha";
	}

	public final void setCaptchaImage(String captchaImage) { this.captchaImage = captchaImage; }
	public final void setCaptchaToken(String captchaToken) { this.captchaToken = captchaToken; }

	public final String getCaptchaImage() { return captchaImage; }
	public final String getCaptchaToken() { return captchaToken; }
}

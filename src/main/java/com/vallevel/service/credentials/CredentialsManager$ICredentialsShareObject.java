package com.vallevel.service.credentials;

public abstract interface CredentialsManager$ICredentialsShareObject
{
	public abstract String getLogin();

	public abstract String getPassword();

	public abstract String getMsisdn();

	public abstract String getAuthToken();

	public abstract boolean setCredentials(String a_Login, String a_Password, String a_Msisdn, String a_AuthToken);

	public abstract boolean clearCredentials();
}

package com.vallevel.service.credentials;

/**
 * Interface to be implemented by any class that want to listen CredentialsManager
 */
public abstract interface CredentialsManager$ICredentialsListener
{
	public abstract void onCredentialsChanged(String a_Login, String a_Password, String a_AuthToken);

	public abstract void onValidationChanged(boolean a_Validated);
}

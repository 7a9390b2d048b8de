package com.vallevel.api.userdirectory;

import com.vallevel.api.ApiException;
import com.vallevel.api.sync.launcher.ServiceObserver;

import java.util.List;
import java.util.Map;

/**
 * Entry point for account, authentication, device and storage operations; obtain an instance
 * through UserDirectoryFactory.getInstance().
 */
public interface UserDirectory {

	/**
	 * Register a listener to catch event on {@link UserDirectory}.
	 * <p>
	 * 
	 * @param observer
	 * 
	 * @exception UserDirectoryException
	 */
	public void registerObserver(UserDirectoryObserver observer) throws UserDirectoryException;

	/**
	 * Unregister an existing {@link UserDirectoryObserver} to catch event on {@link UserDirectory}.
	 * <p>
	 * 
	 * @param observer the {@link UserDirectoryObserver} to remove.
	 * 
	 * @exception UserDirectoryException
	 */
	public void unregisterObserver(UserDirectoryObserver observer) throws UserDirectoryException;

	/**
	 * Get the current {@link AuthenticationState}
	 * <p>
	 * 
	 * @return authentication state of the user as {@link AuthenticationState}.
	 */
	public AuthenticationState getAuthenticationState();

	/**
	 * Set the authentication used by services
	 * <p>
	 * 
	 * @param authentication the authentication parameters
	 * 
	 * @exception UserDirectoryException
	 */
	public void setAuthentication(Map<AccountParameterKey, Object> authentication) throws UserDirectoryException;

	/**
	 * Launch login.
	 * <p>
	 * 
	 * @exception UserDirectoryException
	 */
	public void login() throws UserDirectoryException;

	/**
	 * Launch logout.
	 * <p>
	 * 
	 * @exception UserDirectoryException
	 */
	public void logout() throws UserDirectoryException;

	/**
	 * Launch the sms retrieval of the sms code for creating a new account.
	 * <p>
	 * 
	 * @exception UserDirectoryException
	 */
	public void requestSmsCode() throws UserDirectoryException;

	/**
	 * Launch the creation of a new account
	 * <p>
	 * 
	 * @param accountParameter
	 * @exception UserDirectoryException
	 */
	public void createAccount(Map<AccountParameterKey, Object> accountParameter) throws UserDirectoryException;

	/**
	 * Launch the finalization of a new account
	 * <p>
	 * 
	 * @param finalizeCode
	 * @exception UserDirectoryException
	 */
	public void finalizeAccount(String finalizeCode) throws UserDirectoryException;

	/***
	 * Push token
	 * 
	 * @param token
	 * @throws UserDirectoryException
	 */
	public void setPushToken(String token) throws UserDirectoryException;

	/**
	 * Return the user linked to the authentication token
	 * 
	 * @return user informations
	 * @throws UserDirectoryException
	 */
	public User getUser() throws UserDirectoryException;

	/***
	 * Retrieve the accounts linked to this account
	 * <p>
	 * 
	 * @throws UserDirectoryException
	 */
	public void retrieveRemoteAccounts() throws UserDirectoryException;

	/***
	 * Return a list of the expected devices for this account
	 * <p>
	 * 
	 * @return list of device into a device object
	 * @throws UserDirectoryException
	 */
	public List<Device> getDevices() throws UserDirectoryException;

	/***
	 * Return the storage information for this account
	 * <p>
	 * 
	 * @param deviceInfo
	 * @return storage information
	 * @throws UserDirectoryException
	 */
	public Storage retrieveStorage(boolean deviceInfo) throws UserDirectoryException;

	/**
	 * Launch the forgotten password
	 * <p>
	 * 
	 * @param loginOrMail or phone number of the forgotten password
	 * @exception UserDirectoryException
	 */
	public void forgotPassword(String loginOrMail) throws UserDirectoryException;

	/**
	 * Register a progress listener for service progress notification.<br />
	 * <br />
	 * 
	 * @param progressObserver service observer
	 * @throws ApiException
	 */
	public void registerServiceObserver(ServiceObserver progressObserver) throws ApiException;

	/**
	 * Unregister a progress listener for service progress notification.
	 * <p>
	 * 
	 * @param progressObserver service progress observer
	 * @throws ApiException
	 */
	public void unregisterServiceObserver(ServiceObserver progressObserver) throws ApiException;

}

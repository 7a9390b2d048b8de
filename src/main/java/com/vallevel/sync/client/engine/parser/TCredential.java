/*
 * Holds a user name, password and authentication scheme as strings.
 */
package com.vallevel.sync.client.engine.parser;

public class TCredential {

	public String username;

	public String password;

	public String authScheme;
	
	
}

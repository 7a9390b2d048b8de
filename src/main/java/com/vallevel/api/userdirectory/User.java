package com.vallevel.api.userdirectory;

/**
 * The user as the API knows it: login, password, MSISDN and authentication token.
 */
public class User {
    public String _userName;
    public String _passWord;
    public String _msisdn;
    public String _authToken;
}

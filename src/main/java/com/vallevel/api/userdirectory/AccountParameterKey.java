package com.vallevel.api.userdirectory;

/**
 * Keys of the account parameters given to the user directory (login, creation, authentication).
 */
public enum AccountParameterKey {
    AUTH_TOKEN,
    URL,
    PUSH_TOKEN,
    HTTP_HEADERS,
    LOGIN,
    PASSWORD,
    EMAIL,
    FIRSTNAME,
    LASTNAME,
    MSISDN
}

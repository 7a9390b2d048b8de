/*
 * Adapts an AuthenticationStorage to the AuthenticationHelper interface. Tokens are read from and
 * recorded into that storage, and Authorization header text is found, parsed and formatted as
 * strings.
 */
package com.bridato.syncdrive.android.ui.application;

import com.minonia.android.auth.AuthenticationHelper;
import com.minonia.auth.AuthenticationStorage;

import java.util.regex.Matcher;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

class SyncDriveModuleAuthenticationHelper implements AuthenticationHelper {

    final SyncDriveModule syncDriveModule;
    final AuthenticationStorage authenticationStorage;

    SyncDriveModuleAuthenticationHelper(SyncDriveModule syncDriveModule, AuthenticationStorage authenticationStorage) {
        this.syncDriveModule = syncDriveModule;
        this.authenticationStorage = authenticationStorage;

    }

    @Override
    public final void saveToken(String token) {
        authenticationStorage.addExpiredAccessToken(token);
    }

    @Override
    public final String extractToken(String addHeaderContent) {
        // Returns capture group 1 of the first TOKEN_PATTERN match. Null, empty or non-matching
        // header text gives null.
        String token = null;
        if (addHeaderContent != null && !"".equals(addHeaderContent)) {
            Matcher m = AuthenticationStorage.TOKEN_PATTERN.matcher(addHeaderContent);
            if (m.find()) {
                token = m.group(1);
            }
        }
        return token;
    }

    @Override
    public final String getAuthorizationHeader(HttpRequest request) {
        String authHeader = null;
        if (request != null) {
            // Takes the first header whose name is exactly "Authorization", compared
            // case-sensitively. A null request, or no such header, gives null.
            for (Header header : request.getAllHeaders()) {
                if ("Authorization".equals(header.getName())) {
                    authHeader = header.getValue();
                    break;
                }
            }
        }
        return authHeader;
    }

    @Override
    public final String getToken() {
        return authenticationStorage.getAccessToken();
    }

    @Override
    public final String formatAuthorization(String token) {
        // For token abc this yields NWB token="abc" authVersion="1.0". A null token is formatted
        // as the text null inside the quotes.
        return String.format("NWB token=\"%s\" authVersion=\"1.0\"", token);
    }

    @Override
    public final String getAuthorizationHeaderName() {
        return "Authorization";
    }
}

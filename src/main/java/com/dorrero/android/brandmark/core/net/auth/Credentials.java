/*
 * Holds the fixed values that a token request needs: the user login, the client id and secret, the
 * grant type, and the backend base path from which the token URL is built.
 */
package com.dorrero.android.brandmark.core.net.auth;

/** The account that asks the backend for an access token. */
public class Credentials {
    private final String username;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final String basePath;
    private final String grantType;

    public Credentials(String username, String password, String clientId, String clientSecret, String basePath, String grantType) {
        this.username = username;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.basePath = basePath;
        this.grantType = grantType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }

    /**
     * basePath is joined with no separator, so it must end with a slash: a base of "/api/" gives
     * "/api/oauth/token".
     */
    public String getTokenUrl() {
        return basePath + "oauth/token";
    }
}

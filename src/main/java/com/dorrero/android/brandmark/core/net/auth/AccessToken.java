/*
 * Holds one token's values, copied once from a TokenParser into final fields by the constructor,
 * so the object never changes afterwards; callers read the value, type and expiry, and isExpired
 * checks that expiry against the device clock.
 */
package com.dorrero.android.brandmark.core.net.auth;

import com.dorrero.android.brandmark.core.net.parser.TokenParser;

public class AccessToken {
    private final Long issuedAt;
    private final String accessToken;
    private final String refreshToken;
    private final String tokenType;
    private final Long expiry;

    public AccessToken(TokenParser tokenParser) {
        issuedAt = tokenParser.getIssuedAt();
        accessToken = tokenParser.getAccessToken();
        refreshToken = tokenParser.getRefreshToken();
        tokenType = tokenParser.getTokenType();
        expiry = tokenParser.getExpiry();
    }

    public String getValue() {
        return accessToken;
    }

    public Long getExpiry() {
        return expiry;
    }

    public String getTokenType() {
        return tokenType;
    }

    /**
     * Check if the token is expired.
     * @return True once the current time has reached the expiry time.
     */
    public boolean isExpired() {
        // Expiry must be a non-null count of epoch milliseconds, because the Long unboxes here to
        // compare with the clock.
        return System.currentTimeMillis() >= getExpiry();
    }
}

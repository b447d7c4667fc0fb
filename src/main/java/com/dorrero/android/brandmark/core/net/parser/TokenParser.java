/*
 * Parses a token answer once, in the constructor, into nullable fields that the getters then
 * return unchanged.
 */
package com.dorrero.android.brandmark.core.net.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a token answer: {"access_token", "refresh_token", "token_type", "expires_in" (seconds),
 * "issued_at" (epoch ms)}. Expiry is issued_at plus expires_in, in epoch ms. Fields that are
 * missing, or a body that does not parse, stay null.
 */
public class TokenParser {
    private Long issuedAt;
    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private Long expiry;

    public TokenParser(String json) {
        // A null body leaves every field null instead of throwing.
        if (json == null)
            return;
        try {
            JSONObject jObj = new JSONObject(json);
            // The fields are read in order, and the first required one that is missing throws, so
            // the fields read before it keep their values. A body with issued_at but no expires_in
            // keeps issuedAt while expiry stays null.
            accessToken = jObj.getString("access_token");
            // refresh_token is optional: when it is absent the field is null, not an exception.
            refreshToken = jObj.optString("refresh_token", null);
            tokenType = jObj.getString("token_type");
            issuedAt = jObj.getLong("issued_at");
            // issued_at 1000 and expires_in 60 give an expiry of 1000 + 60 * 1000 = 61000 ms.
            expiry = issuedAt + jObj.getLong("expires_in") * 1000L;
        } catch (JSONException e) {
        }
    }

    public Long getIssuedAt() {
        return issuedAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public Long getExpiry() {
        return expiry;
    }
}

/*
 * Extracts the result string from a registration answer, keeping "" whenever it cannot.
 */
package com.dorrero.android.brandmark.core.engine.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the registration answer {"result": "<secret>"}. A body that does not parse, or has no
 * result, gives "", which UserAccount keeps as no account.
 */
public class ProfileResponse {
    private String result = "";

    public ProfileResponse(String json) {
        try {
            // optString gives "" when result is absent, so a missing field and a body that fails
            // to parse end in the same empty value.
            result = new JSONObject(json).optString("result");
        } catch (JSONException e) {
        }
    }

    public String getResult() {
        return result;
    }
}

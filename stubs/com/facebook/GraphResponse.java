/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): the answer of a
 * Graph request, the object asked for or the error.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + (error != null ? "error: " + error : String.valueOf(jsonObject)) + "}";
    }
}

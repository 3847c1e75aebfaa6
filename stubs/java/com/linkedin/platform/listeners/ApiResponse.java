// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform.listeners): the JSON body of an API answer.
package com.linkedin.platform.listeners;

import org.json.JSONObject;

public class ApiResponse {

    private final JSONObject data;

    public ApiResponse(JSONObject data) {
        this.data = data;
    }

    public JSONObject getResponseDataAsJson() {
        return data;
    }
}

package com.melsavio.common;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's common library (not the maker's code): request bodies for the account
 * service as plain JSON, the caller's fields plus the parameters every request carries.
 */
public class RequestEncoder {
    public String encode(Context context, String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        JSONObject common = new JSONObject(buildDefaultBody(context));
        for (java.util.Iterator<String> keys = common.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, common.get(key));
        }
        return params.toString();
    }

    public String buildDefaultBody(Context context) {
        return new com.melsavio.network.RequestEncoder().encode(context);
    }
}

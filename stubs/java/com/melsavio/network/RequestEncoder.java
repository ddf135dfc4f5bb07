package com.melsavio.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Stand-in for the maker's network library (not the maker's code): builds a request body as plain
 * JSON, the parameters every request carries (package, language) plus those a subclass adds in
 * addParams.
 */
public class RequestEncoder {
    public String encode(Context context) {
        JSONObject params = commonParams(context);
        addParams(params);
        return params.toString();
    }

    protected void addParams(JSONObject params) {
    }

    static JSONObject commonParams(Context context) {
        JSONObject params = new JSONObject();
        try {
            params.put("package", context.getPackageName());
            params.put("lang", Locale.getDefault().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }
}

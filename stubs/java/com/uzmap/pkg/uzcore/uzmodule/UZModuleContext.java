/*
 * Stand-in for the APICloud engine's UZModuleContext: one call's JSON parameters; success hands the
 * answer to the caller's callback.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.webkit.ValueCallback;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject mParams;
    private final ValueCallback<JSONObject> mCallback;

    public UZModuleContext(JSONObject params, ValueCallback<JSONObject> callback) {
        mParams = params;
        mCallback = callback;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    public JSONObject optJSONObject(String name) {
        return mParams.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        if (mCallback != null) {
            mCallback.onReceiveValue(ret);
        }
    }
}

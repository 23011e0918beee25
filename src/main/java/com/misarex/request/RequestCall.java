package com.misarex.request;

import com.misarex.callbacks.Callback;
import com.misarex.utils.OkHttpUtils;

import okhttp3.Call;
import okhttp3.Request;

/**
 * A built request, ready to run: execute sends it and reports to the callback on the main thread.
 */
public class RequestCall
{
    private final OkHttpRequest okHttpRequest;

    public RequestCall(OkHttpRequest request)
    {
        this.okHttpRequest = request;
    }

    public void execute(Callback callback)
    {
        // A fresh Request is made on each execute, so a second call sends it again.
        Request request = okHttpRequest.generateRequest();
        Call call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        OkHttpUtils.getInstance().execute(call, request, okHttpRequest.getId(), callback);
    }
}

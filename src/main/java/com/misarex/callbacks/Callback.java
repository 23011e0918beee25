package com.misarex.callbacks;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What a request reports, on the main thread: onBefore, then onResponse or onError, then onAfter.
 */
public abstract class Callback<T>
{
    public void onBefore(Request request, int id)
    {
    }

    public void onAfter(int id)
    {
    }

    public void inProgress(float progress, long total, int id)
    {
    }

    /**
     * Runs on okhttp's thread, not the main thread; anything it throws is passed to onError.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}

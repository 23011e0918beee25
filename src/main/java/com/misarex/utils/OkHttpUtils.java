/*
 * Lazily makes one shared instance holding an OkHttpClient and a main-thread Handler. execute
 * posts onBefore to the main thread and enqueues the call on okhttp. On okhttp's thread the
 * response is checked and parsed through the callback. The outcome is posted back as onResponse or
 * onError, each followed by onAfter. post starts a form builder.
 */
package com.misarex.utils;

import android.os.Handler;
import android.os.Looper;

import com.misarex.Builder.PostFormBuilder;
import com.misarex.callbacks.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the one OkHttpClient and runs calls on it, reporting to the callbacks on the main thread.
 */
public class OkHttpUtils
{
    private static OkHttpUtils mInstance;

    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized keeps racing threads from creating two instances.
     */
    public static synchronized OkHttpUtils getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    public static PostFormBuilder post()
    {
        return new PostFormBuilder();
    }

    public OkHttpClient getOkHttpClient()
    {
        return mOkHttpClient;
    }

    public void execute(Call call, final Request request, final int id, final Callback callback)
    {
        // Posted before the call is enqueued, so onBefore runs ahead of the later result posts on
        // the same main looper.
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onBefore(request, id);
            }
        });
        call.enqueue(new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // Network failures and cancellations arrive here on okhttp's thread and are handed
                // to the main thread.
                sendFail(call, e, id, callback);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                try
                {
                    // A status outside 200 to 299, such as 404, becomes an IOException carrying
                    // the code and takes the error path.
                    if (!response.isSuccessful())
                    {
                        throw new IOException("request failed, response's code is : " + response.code());
                    }
                    // parseNetworkResponse runs here on okhttp's thread, not the main thread; any
                    // exception it throws goes to onError.
                    sendSuccess(callback.parseNetworkResponse(response, id), id, callback);
                } catch (Exception e)
                {
                    sendFail(call, e, id, callback);
                } finally
                {
                    // The response is closed after parsing whether it worked or not, so a parser
                    // must finish reading the body before it returns.
                    response.close();
                }
            }
        });
    }

    private void sendFail(final Call call, final Exception e, final int id, final Callback callback)
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onError(call, e, id);
                // onAfter runs after either outcome, in the same posted task.
                callback.onAfter(id);
            }
        });
    }

    private void sendSuccess(final Object object, final int id, final Callback callback)
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResponse(object, id);
                callback.onAfter(id);
            }
        });
    }
}

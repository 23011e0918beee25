/*
 * Stand-in for the APICloud engine's HTTP client: request sends an HttpPost as a real multipart POST
 * through okhttp and calls its callback on the main thread, with the body in data, or "" when the
 * request fails.
 */
package com.uzmap.pkg.uzkit.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APICloudHttpClient {

    private static APICloudHttpClient sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new APICloudHttpClient();
        }
    }

    public static APICloudHttpClient instance() {
        return sInstance;
    }

    public void request(final HttpPost post) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> file : post.params.files.entrySet()) {
            File f = new File(file.getValue());
            body.addFormDataPart(file.getKey(), f.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), f));
        }
        Request request = new Request.Builder().url(post.url).post(body.build()).build();
        OkHttpClient client = mClient.newBuilder().callTimeout(post.timeout, TimeUnit.MILLISECONDS).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(post, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                finish(post, response.body().string());
            }
        });
    }

    private void finish(final HttpPost post, String data) {
        final HttpResult result = new HttpResult();
        result.data = data;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (post.callback != null) {
                    post.callback.onFinish(result);
                }
            }
        });
    }
}

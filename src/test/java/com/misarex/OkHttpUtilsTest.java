/*
 * Tests the misarex OkHttp helpers against a MockWebServer and records each callback in events, so
 * the order of onBefore, onResponse or onError, and onAfter can be checked. The post builder must
 * send a file as a multipart form part with its field name and file name. The HEAD builder must
 * put its params in the query string, and a 500 status must reach onError, not onResponse.
 */
package com.misarex;

import static com.welvorio.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misarex.Builder.HeadBuilder;
import com.misarex.callbacks.StringCallback;
import com.misarex.utils.OkHttpUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Callbacks arrive asynchronously, so each test waits with await for "after" before it reads
     * this list.
     */
    private final List<String> events = new ArrayList<>();

    private final StringCallback callback = new StringCallback() {
        @Override
        public void onBefore(Request request, int id) {
            events.add("before");
        }

        @Override
        public void onAfter(int id) {
            events.add("after");
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            events.add("error");
        }

        @Override
        public void onResponse(String response, int id) {
            // The response body itself is recorded, so the event list shows what arrived.
            events.add(response);
        }
    };

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void postSendsTheFileAsMultipartAndHandsOnTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":\"u\"}"));
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), "jpeg-bytes".getBytes());

        OkHttpUtils.post().addFile("file", "a.jpg", file).url(server.url("/up").toString()).build().execute(callback);

        // onAfter comes last, so once it has arrived the whole exchange is recorded.
        await(() -> events.contains("after"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"file\"; filename=\"a.jpg\"") && body.contains("jpeg-bytes"));
        assertEquals("[before, {\"ok\":\"u\"}, after]", events.toString());
    }

    @Test
    public void headBuilderSendsHeadAndAFailedAnswerIsAnError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));

        new HeadBuilder().url(server.url("/h").toString()).addParams("k", "v").build().execute(callback);

        await(() -> events.contains("after"));
        RecordedRequest request = server.takeRequest();
        assertEquals("HEAD", request.getMethod());
        // HEAD sends no body, so the params must appear in the path as a query.
        assertEquals("/h?k=v", request.getPath());
        assertEquals("[before, error, after]", events.toString());
    }
}

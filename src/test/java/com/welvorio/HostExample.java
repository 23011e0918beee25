/*
 * Runs the two modules and the HTTP helper end to end under Robolectric against a real upload
 * server started as a separate Java process on port 18080, printing what each step produces
 * instead of asserting. The welvatia loading overlay is shown and removed, and the overlay count
 * is printed after each step. Then the dratalin Takingone camera path is driven through its
 * dialog, the camera intent and a photo written by hand, and its answer is printed. Last, the same
 * photo is posted through OkHttpUtils and the server's reply is printed.
 */
package com.welvorio;

import static com.welvorio.TestSupport.await;
import static com.welvorio.TestSupport.call;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.misarex.callbacks.StringCallback;
import com.misarex.utils.OkHttpUtils;
import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start of the two APICloud modules and the HTTP helper: plays the APICloud host under
 * Robolectric against the upload server stand-in (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The server gets port 18080 and target/uploads as arguments and shares this process's
        // console output.
        Process server = new ProcessBuilder("java", "stubs/server/UploadServer.java", "18080", "target/uploads")
                .inheritIO().start();
        try {
            // A fixed four-second pause gives the server time to start before the first upload.
            Thread.sleep(4000);
            String upload = "http://127.0.0.1:18080/upload";
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ExternalActivity page = Robolectric.buildActivity(ExternalActivity.class).setup().get();
            UZWebView webView = TestSupport.webView(page);
            ViewGroup window = (ViewGroup) webView.getParent();

            com.welvatia.APIModuleDemo loading = new com.welvatia.APIModuleDemo(webView);
            loading.jsmethod_startAnimating(call("{}", new ArrayList<>()));
            // The web view is the window's first child, so the child count minus one is the number
            // of overlays.
            System.out.println("welvatia startAnimating: views over the page = " + (window.getChildCount() - 1));
            loading.jsmethod_stopAnimating(call("{}", new ArrayList<>()));
            System.out.println("welvatia stopAnimating: views over the page = " + (window.getChildCount() - 1));

            List<JSONObject> answers = new ArrayList<>();
            TestSupport.mediaStore();
            com.dratalin.moduleDemo.APIModuleDemo demo = new com.dratalin.moduleDemo.APIModuleDemo(webView);
            demo.jsmethod_Takingone(call("{uploadflowUrl: '" + upload + "'}", answers));
            // Dialog item 1 chooses the camera.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
            String photo = TestSupport.MediaProvider.inserted.get(0).getAsString(MediaStore.Images.Media.DATA);
            // Writes a 64 by 48 JPEG where the camera would have saved its photo.
            TestSupport.jpeg(new File(photo), 64, 48);
            shadowOf(page).receiveResult(camera, Activity.RESULT_OK, new Intent());
            await(() -> !answers.isEmpty());
            System.out.println("moduleDemo Takingone answered: " + answers.get(0));

            // A one-element array lets the anonymous callback store a value that the lambda below
            // can poll.
            final String[] body = new String[1];
            OkHttpUtils.post().addFile("file", "photo.jpg", new File(photo)).url(upload).build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            body[0] = "error: " + e;
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            body[0] = response;
                        }
                    });
            await(() -> body[0] != null);
            System.out.println("com.misarex post answered: " + body[0]);
        } finally {
            // destroy in finally stops the server process even when a step throws.
            server.destroy();
        }
    }
}

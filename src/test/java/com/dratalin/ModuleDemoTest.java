/*
 * Robolectric tests for the dratalin module's image picking: choice through its picker screen,
 * Takingone from the album or the camera, and how upload failures are handled. Each test grants
 * camera and storage permissions, builds a host page activity and a module bound to its web view,
 * and reads what the module answers to the script from the answers list. Uploads go to a
 * MockWebServer whose queued bodies carry an ok field holding the image URL. Screens are not
 * started automatically here, so each one is built from the intent the page recorded, and its
 * result is fed back to the page by hand.
 */
package com.dratalin;

import static com.welvorio.TestSupport.await;
import static com.welvorio.TestSupport.call;
import static com.welvorio.TestSupport.jpeg;
import static com.uzmap.pkg.uzcore.UZResourcesIDFinder.getResIdID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dratalin.moduleDemo.APIModuleDemo;
import com.dratalin.utils.FileUtils;
import com.uzmap.pkg.openapi.ExternalActivity;
import com.welvorio.TestSupport;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModuleDemoTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Passed into each call so the test can read every JSON object the module answers.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    private ExternalActivity page;
    private APIModuleDemo module;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = Robolectric.buildActivity(ExternalActivity.class).setup().get();
        module = new APIModuleDemo(TestSupport.webView(page));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ImageChoiceActivity startedChoice() {
        // The intent the page asked for is turned into a real picker activity here.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ImageChoiceActivity.class, intent).setup().get();
    }

    @Test
    public void choiceUploadsTheTickedImagesAndAnswersTheirUrlsAndPaths() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Three JPEG files registered in the media store give the picker three grid items.
        TestSupport.mediaStore(jpeg(new File(dir, "a.jpg"), 30, 20).getPath(),
                jpeg(new File(dir, "b.jpg"), 30, 20).getPath(), jpeg(new File(dir, "c.jpg"), 30, 20).getPath());
        // Only two responses are queued: all three items are clicked below, but the test expects
        // the maxstr limit of 2 to cap the uploads at two.
        server.enqueue(new MockResponse().setBody("{\"ok\":\"http://s/1.jpg\"}"));
        server.enqueue(new MockResponse().setBody("{\"ok\":\"http://s/2.jpg\"}"));
        module.jsmethod_choice(call("{uploadflowUrl: '" + server.url("/up") + "', maxstr: 2}", answers));
        ImageChoiceActivity choice = startedChoice();
        GridView grid = choice.findViewById(getResIdID("gv_main"));
        assertEquals(3, grid.getAdapter().getCount());

        // Confirming with nothing ticked must only show a toast.
        choice.findViewById(getResIdID("confirm")).performClick();
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, i);
        }
        // The toast is checked after all three clicks, once the limit has been reached.
        assertEquals("图片选择完成", ShadowToast.getTextOfLatestToast());
        choice.findViewById(getResIdID("confirm")).performClick();
        // Confirm is disabled once uploading starts, so it can't be pressed twice while the
        // uploads run.
        assertFalse(choice.findViewById(getResIdID("confirm")).isEnabled());

        await(choice::isFinishing);
        // Both uploads must be done by the time the picker finishes.
        assertEquals(2, server.getRequestCount());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("name=\"file\""));
        // The picker's result is handed back to the page by hand, and the page then answers the
        // script.
        shadowOf(page).receiveResult(shadowOf(page).peekNextStartedActivity(), Activity.RESULT_OK,
                shadowOf(choice).getResultIntent());
        JSONObject answer = answers.get(0);
        // Android's org.json escapes each slash, hence the backslashes in the expected string.
        assertEquals("[\"http:\\/\\/s\\/1.jpg\",\"http:\\/\\/s\\/2.jpg\"]", answer.getJSONArray("allimgjs").toString());
        assertEquals(2, answer.getJSONArray("alllocalpath").length());
        // The second local path must point at a non-empty file.
        assertTrue(new File(answer.getJSONArray("alllocalpath").getString(1)).length() > 0);
    }

    @Test
    public void takingoneFromTheAlbumOpensTheChoiceForOneImage() throws Exception {
        module.jsmethod_Takingone(call("{uploadflowUrl: 'http://s/up'}", answers));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        // Dialog item 0 is the album, which opens the picker limited to one image and with typeAll
        // false.
        assertEquals(1, intent.getIntExtra("maxstr", 0));
        assertFalse(intent.getBooleanExtra("typeAll", true));
        // The result is made up here instead of coming from the picker, so this checks only that
        // the module passes the result string on unchanged as its answer.
        shadowOf(page).receiveResult(intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "{\"oneimgjs\":[\"u\"],\"onelocalpath\":[\"p\"]}"));
        assertEquals("{\"oneimgjs\":[\"u\"],\"onelocalpath\":[\"p\"]}", answers.get(0).toString());
    }

    private Intent takePhoto(int width, int height) throws Exception {
        // Empty media store; the camera path inserts its own row, which is read back below as the
        // photo path.
        TestSupport.mediaStore();
        module.jsmethod_Takingone(call("{uploadflowUrl: '" + server.url("/up") + "'}", answers));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The camera's output file is the DATA column of the first row inserted into the media
        // store.
        String photo = TestSupport.MediaProvider.inserted.get(0).getAsString(MediaStore.Images.Media.DATA);
        // Writes the photo the camera would have taken and tags it as rotated by 90 degrees.
        jpeg(new File(photo), width, height);
        ExifInterface exif = new ExifInterface(photo);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return camera;
    }

    @Test
    public void takingonePhotoIsTurnedUploadedAndAnswered() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":\"http://s/p.jpg\"}"));
        shadowOf(page).receiveResult(takePhoto(40, 20), Activity.RESULT_OK, new Intent());

        await(() -> !answers.isEmpty());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("name=\"file\""));
        JSONObject answer = answers.get(0);
        assertEquals("http://s/p.jpg", answer.getJSONArray("oneimgjs").getString(0));
        String local = answer.getJSONArray("onelocalpath").getString(0);
        assertTrue(local.startsWith(FileUtils.getTempPath(page)));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(local, bounds);
        // A 40 by 20 photo tagged with a 90 degree rotation must come back 20 wide and 40 high, so
        // the module turns it before saving it to the temp folder.
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
    }

    @Test
    public void anUploadAnswerWithoutOkOrEmptyShowsTheErrorOverlayFor1500Ms() throws Exception {
        // Runs twice, once with a body that has no ok field and once with an empty body.
        for (String body : new String[] {"{\"error\":\"full\"}", ""}) {
            server.enqueue(new MockResponse().setBody(body));
            shadowOf(page).receiveResult(takePhoto(10, 10), Activity.RESULT_OK, new Intent());
            ViewGroup window = (ViewGroup) TestSupport.webView(page).getParent();

            // The overlay is the second child of the web view's parent, and its error view must be
            // visible.
            await(() -> window.getChildCount() == 2
                    && window.getChildAt(1).findViewById(getResIdID("error")).getVisibility() == View.VISIBLE);
            // Advances the main looper clock by 1500 ms, after which the overlay must be gone and
            // no answer sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(1, window.getChildCount());
            assertTrue(answers.isEmpty());
        }
    }
}

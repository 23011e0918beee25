/*
 * Robolectric tests for the media jobs that a WebPageModule page runs when its script calls access
 * with a job name: photoBrowser, openMedia, uploadVideo and recordVideo. Each test drives a job
 * from the script side, walks through any dialog, permission request or started screen, and reads
 * what the page sends back with event under a listener name. For screens started for a result, run
 * builds the screen from the recorded intent, acts on it, waits until it finishes and hands its
 * result back to the page. Video uploads go to a MockWebServer from TestSupport, after
 * TestSupport.login is called with that server.
 */
package com.welvorio;

import static com.welvorio.TestSupport.access;
import static com.welvorio.TestSupport.await;
import static com.welvorio.TestSupport.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.cjt2325.cameralibrary.CameraActivity;
import com.welvorio.activity.WebGalleryActivity;
import com.welvorio.activity.WebMediaActivity;
import com.welvorio.view.ProgressView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private WebPageModule page;

    @Before
    public void setUp() {
        page = TestSupport.page();
    }

    /** Runs the screen the page started for a result with its intent and hands its result back. */
    private Intent run(Class<? extends Activity> screen, Consumer<Activity> act) throws Exception {
        // The page must already have started a screen for a result; the same intent is used so the
        // result goes back to that request.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        act.accept(activity);
        // The result code and intent are read only after the screen is finishing, so they are
        // final.
        await(activity::isFinishing);
        shadowOf(page).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void photoBrowserShowsTheActiveImageFirst() throws Exception {
        // An empty imgs list must start nothing.
        access(page, "{name: 'photoBrowser', extra: {imgs: []}}");
        assertNull(shadowOf(page).getNextStartedActivity());
        // activeIndex 1 must open the gallery at the second of three images; the later
        // setCurrentItem calls check that the pager moves to both ends.
        access(page, "{name: 'photoBrowser', extra: {imgs: ['/a.jpg', '/b.jpg', '/c.jpg'], activeIndex: 1}}");
        Intent intent = shadowOf(page).getNextStartedActivity();
        ViewPager pager = (ViewPager) Robolectric.buildActivity(WebGalleryActivity.class, intent).setup().get()
                .findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void openMediaSendsTheTickedOrTakenPictures() throws Exception {
        TestSupport.mediaStore("a.jpg", "b.jpg", "c.jpg");
        access(page, "{name: 'openMedia', extra: {maxstr: 2, type: 'image'}}");
        // Item 0 picks from the album, which first asks for permissions; here the request is
        // granted and its result delivered by hand.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        shadowOf(page.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, which is PERMISSION_GRANTED for each permission.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        run(WebMediaActivity.class, media -> {
            GridView grid = media.findViewById(R.id.gv_media);
            for (int i = 0; i < 2; i++) {
                // Ticks the first two of the three images, matching maxstr 2.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
            media.findViewById(R.id.confirm).performClick();
        });
        // imgsList arrives as a JSON array string of the ticked names, with one thumbnail per
        // image.
        JSONObject picked = event(page, "openMediaListener");
        assertEquals("[\"a.jpg\",\"b.jpg\"]", picked.getString("imgsList"));
        assertEquals(2, picked.getJSONArray("thumbnailsList").length());

        access(page, "{name: 'openMedia', extra: {maxstr: 2, type: 'image'}}");
        // Item 1 takes a picture through the camera screen, which here finishes without any
        // action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent shot = run(CameraActivity.class, camera -> { });
        // The camera answer is sent later, so the test polls until imgsList holds exactly the
        // quoted picture path.
        await(() -> event(page, "openMediaListener").getString("imgsList")
                .equals("[" + JSONObject.quote(shot.getStringExtra("picturePath")) + "]"));
        assertEquals(shot.getStringExtra("thumbnailPath"),
                event(page, "openMediaListener").getJSONArray("thumbnailsList").getString(0));
    }

    /** The page's uploadVideoListener answer: its video and cover URLs serve the uploaded files. */
    private void assertUploaded(File video, File cover, String previous) throws Exception {
        // Polls until the listener answer differs from the previous one, so a second upload isn't
        // mistaken for the first.
        await(() -> !event(page, "uploadVideoListener").toString().equals(previous));
        JSONObject sent = event(page, "uploadVideoListener");
        // Downloads each URL from the answer and compares it byte for byte with the local file.
        assertArrayEquals(Files.readAllBytes(video.toPath()), served(sent.getString("video")));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), served(sent.getString("cover")));
    }

    private static byte[] served(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    @Test
    public void uploadVideoAndRecordVideoUploadThroughTheVodClient() throws Exception {
        MockWebServer server = TestSupport.uploadServer();
        TestSupport.login(page, server);
        File cover = TestSupport.jpeg(new File(page.getFilesDir(), "c.jpg"), 8, 8);
        File video = new File(page.getFilesDir(), "v.mp4");
        // 1,100,000 random bytes make a video file just over one megabyte.
        byte[] parts = new byte[1100000];
        new Random().nextBytes(parts);
        Files.write(video.toPath(), parts);
        access(page, "{name: 'uploadVideo', extra: {cover: '" + cover + "', video: '" + video + "'}}");
        assertUploaded(video, cover, "");
        // The first request the server records must be the security token request with session 7.
        assertEquals("/storage/createSecurityToken?session=7", server.takeRequest().getPath());
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog must be the progress view, and it must close once the upload ends.
        assertTrue(progress instanceof ProgressView);
        await(() -> !progress.isShowing());

        String previous = event(page, "uploadVideoListener").toString();
        access(page, "{name: 'recordVideo', extra: {minTime: 2, maxTime: 10}}");
        // The camera screen must receive maxTime 10 from the extra; its result's videoPath and
        // coverPath are the files checked afterwards.
        Intent recorded = run(CameraActivity.class, camera -> assertEquals(10, camera.getIntent().getIntExtra("maxTime", 0)));
        assertUploaded(new File(recorded.getStringExtra("videoPath")), new File(recorded.getStringExtra("coverPath")), previous);
        server.shutdown();
    }

    @Test
    public void uploadFailsWithoutATokenOrTheVideo() throws Exception {
        File cover = TestSupport.jpeg(new File(page.getFilesDir(), "c.jpg"), 8, 8);
        String upload = "{name: 'uploadVideo', extra: {cover: '" + cover + "', video: '/missing.mp4'}}";
        MockWebServer empty = new MockWebServer();
        // An empty object, then a 500 status: neither response carries a token.
        empty.enqueue(new MockResponse().setBody("{}"));
        empty.enqueue(new MockResponse().setResponseCode(500));
        empty.start();
        TestSupport.login(page, empty);
        access(page, upload);
        await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        // The second attempt, made through accessPending, must end with its latest dialog closed.
        TestSupport.accessPending(page, upload);
        Dialog refused = ShadowDialog.getLatestDialog();
        await(() -> !refused.isShowing());
        empty.shutdown();

        // Cleared so the next await can't match a toast left over from the attempts above.
        ShadowToast.reset();
        MockWebServer server = TestSupport.uploadServer();
        TestSupport.login(page, server);
        // With this server the video at /missing.mp4 is still absent, so the job must show the
        // loading dialog, toast the failure and close the dialog.
        TestSupport.accessPending(page, upload);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> !loading.isShowing());
        server.shutdown();
    }
}

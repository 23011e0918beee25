package com.welvorio;

import static com.welvorio.TestSupport.access;
import static com.welvorio.TestSupport.await;
import static com.welvorio.TestSupport.event;
import static com.welvorio.TestSupport.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welvorio.activity.ClipPictureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's uploads; login happens on a first page, so every upload here also shows it is kept. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    private MockWebServer server;
    private WebPageModule page;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.uploadServer();
        TestSupport.login(TestSupport.page(), server);
        page = TestSupport.page();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadImgsPostsEachFileWithProgressAndAnswersTheUrlsInOrder() throws Exception {
        access(page, "{name: 'uploadImgs', extra: {files: []}}");
        assertNull(ShadowDialog.getLatestDialog());
        File dir = page.getExternalCacheDir();
        String files = new JSONArray(Arrays.asList(jpeg(new File(dir, "a.jpg"), 8, 8).getPath(),
                jpeg(new File(dir, "b.jpg"), 8, 8).getPath(), jpeg(new File(dir, "c.jpg"), 8, 8).getPath())).toString();
        // the dialog is made in onCreate: its text is watched before any upload can answer
        Field field = WebPageModule.class.getDeclaredField("progressView");
        field.setAccessible(true);
        Dialog dialog = (Dialog) field.get(page);
        TextView text = dialog.findViewById(R.id.tv_progress);
        final List<String> shown = new ArrayList<>();
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        access(page, "{name: 'uploadImgs', extra: {files: " + files + "}}");
        assertTrue(dialog.isShowing());
        await(() -> shown.contains("正在上传 3/3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(new JSONArray(Arrays.asList("http://files/a.jpg", "http://files/b.jpg", "http://files/c.jpg")).toString(),
                event(page, "uploadImgsListener").getJSONArray("urls").toString());
        assertEquals(Arrays.asList("正在上传 0/3", "正在上传 1/3", "正在上传 2/3", "正在上传 3/3"), shown);
        assertFalse(dialog.isShowing());
        for (int i = 0; i < 3; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals("/upload", request.getPath());
            assertTrue(request.getBody().readUtf8().contains("name=\"file\"; filename=\""));
        }
        server.shutdown();
        String a = new File(dir, "a.jpg").getPath();
        access(page, "{name: 'uploadImgs', extra: {files: ['" + a + "']}}");
        await(() -> shown.contains("正在上传 1/1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(dialog.isShowing());
        await(() -> event(page, "uploadImgsListener").getJSONArray("urls").getString(0).equals(a));
    }

    @Test
    public void albumUploadsThePickedImageOrToastsAFailure() throws Exception {
        File photo = jpeg(new File(page.getExternalCacheDir(), "p.jpg"), 40, 20);
        TestSupport.mediaStore(photo.getPath());
        pick(0);
        assertEquals("http://files/p.jpg", event(page, "openAlbumListener").getString("url"));

        MockWebServer failing = new MockWebServer();
        failing.enqueue(new MockResponse().setResponseCode(500));
        TestSupport.login(page, failing);
        pick(0);
        await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        failing.shutdown();
    }

    @Test
    public void albumWithCropUploadsTheClippedPicture() throws Exception {
        TestSupport.mediaStore(jpeg(new File(page.getExternalCacheDir(), "p.jpg"), 40, 20).getPath());
        pick(1);
        Intent clip = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ClipPictureActivity.class.getName(), clip.getComponent().getClassName());
        ClipPictureActivity screen = Robolectric.buildActivity(ClipPictureActivity.class, clip).setup().get();
        screen.findViewById(R.id.confirm).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(page).receiveResult(clip, Activity.RESULT_OK, result);
        assertEquals("http://files/" + new File(result.getStringExtra("clipPicture")).getName(),
                event(page, "openAlbumListener").getString("url"));
    }

    @Test
    public void cameraUploadsThePhotoOrSendsToSettingsWhenRefused() throws Exception {
        TestSupport.mediaStore();
        access(page, "{name: 'openAlbum', extra: {crop: 0}}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(hint).getMessage().toString().contains("储存和相机"));
        assertEquals("去设置", hint.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        shadowOf(page).clearNextStartedActivities();
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + page.getPackageName(), settings.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestSupport.PERMISSIONS);
        access(page, "{name: 'openAlbum', extra: {crop: 0}}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File photo = jpeg(new File(TestSupport.MediaProvider.inserted.get(0).getAsString("_data")), 40, 20);
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("http://files/" + photo.getName(), event(page, "openAlbumListener").getString("url"));
    }

    @Test
    public void recordSoundStopsAtMaxTimeOrOnBackAndUploadsTheRecording() throws Exception {
        File sound = record();
        assertNotNull(page.findViewById(R.id.voice_recorder));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("http://files/" + sound.getName(), event(page, "recordSoundListener").getString("url"));
        assertNull(page.findViewById(R.id.voice_recorder));

        sound = record();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("http://files/" + sound.getName(), event(page, "recordSoundListener").getString("url"));
    }

    @Test
    public void anEmptyRecordingUploadsNothing() throws Exception {
        access(page, "{name: 'recordSound', extra: {minTime: 1, maxTime: 3}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(page.findViewById(R.id.voice_recorder));
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    /** Chooses the album in the page's photo dialog and answers the gallery with the MediaStore's image. */
    private void pick(int crop) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        access(page, "{name: 'openAlbum', extra: {crop: " + crop + "}}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(page).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts recordSound and writes what a recorder would into the file the app made. */
    private File record() throws Exception {
        access(page, "{name: 'recordSound', extra: {minTime: 1, maxTime: 3}}");
        File[] amr = new File(page.getExternalCacheDir(), "temp").listFiles((d, n) -> n.endsWith("_AMR.amr"));
        Arrays.sort(amr);
        File sound = amr[amr.length - 1];
        FileOutputStream out = new FileOutputStream(sound);
        out.write("#!AMR\n\u003c\u0000".getBytes("ISO-8859-1"));
        out.close();
        return sound;
    }
}

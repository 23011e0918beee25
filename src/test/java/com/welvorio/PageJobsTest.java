/*
 * Robolectric tests that drive the page's native bridge with TestSupport.access and read back the
 * events it dispatches to the web view. Each test covers one job: widget hot update, APK download
 * and install, location lookup, QR scanning, password entry and opening the live room. Each test
 * works on a fresh page built in open(). The helper widget serves a zip from a MockWebServer, and
 * scan feeds a camera frame holding a QR code to the scanner. The Place shadow replaces Geocoder
 * for the whole class, so every position resolves to the same address.
 */
package com.welvorio;

import static com.welvorio.TestSupport.access;
import static com.welvorio.TestSupport.await;
import static com.welvorio.TestSupport.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorrobex.CommonScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welvorio.activity.LiveChatRoomActivity;
import com.welvorio.activity.WebPassWordManagerActivity;
import com.welvorio.utils.FileUtils;
import com.welvorio.utils.SharedPreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageJobsTest.Place.class)
public class PageJobsTest {

    /**
     * Set by open() before each test, so each test works on its own page.
     */
    private WebPageModule page;

    @Before
    public void open() {
        page = TestSupport.page();
    }

    @Test
    public void hotUpdateUnzipsTheWidgetThatTheNextLaunchOpens() throws Exception {
        // The bridge call only gets the URL of the zip that the mock server serves. The listener's
        // status is checked right away, and the stored widget folder is awaited afterwards.
        access(page, "{name: 'hotUpdate', extra: {url: '" + widget(new MockWebServer(), "A6000000001/index.html") + "'}}");
        assertTrue(event(page, "hotUpdateListener").getBoolean("status"));
        String folder = FileUtils.getWidgetPath() + "A6000000001/";
        // await keeps idling the main looper and polling, because the stored download folder
        // appears only after the download and unzip work has run.
        await(() -> folder.equals(SharedPreferencesUtils.getDownloadWidget()));
        Intent next = shadowOf(TestSupport.launch(true)).getNextStartedActivity();
        assertEquals("file://" + FileUtils.getWidgetPath() + "widget/index.html", next.getStringExtra("startUrl"));
        assertEquals("<p>A6000000001/index.html</p>",
                new String(Files.readAllBytes(new File(next.getStringExtra("startUrl").substring(7)).toPath())));
    }

    @Test
    public void hotUpdateRefusesAnEntryOutsideTheWidget() throws Exception {
        // The page's private downloadTask list is read by reflection. Once the server has seen its
        // one request and this list is empty again, the job has ended.
        List<String> tasks = ReflectionHelpers.getField(page, "downloadTask");
        MockWebServer server = new MockWebServer();
        // The zip holds the entry "../x.txt", whose path climbs out of the widget folder.
        access(page, "{name: 'hotUpdate', extra: {url: '" + widget(server, "../x.txt") + "'}}");
        await(() -> server.getRequestCount() == 1 && tasks.isEmpty());
        // No file may appear beside the widget folder, no event may reach the web view, and no
        // download folder may be stored.
        assertFalse(new File(FileUtils.getWidgetPath(), "../x.txt").exists());
        assertNull(shadowOf(TestSupport.webView(page)).getLastEvaluatedJavascript());
        assertEquals("", SharedPreferencesUtils.getDownloadWidget());
    }

    @Test
    public void downloadNewVersionOpensTheInstallerWhenTheApkIsIn() throws Exception {
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The URL is never fetched; the shadow DownloadManager only records the request, which is
        // read back at index 0.
        access(page, "{name: 'DownloadNewVersion', extra: {url: 'http://127.0.0.1/app.apk'}}");
        DownloadManager manager = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sampleapp.apk");
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());
        // The completion broadcast carries download id 0L, and the page must treat it as its own
        // download before it opens the installer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent installer = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI under the com.welvorio.provider authority rather than a
        // file path.
        assertEquals("content://com.welvorio.provider/download/sampleapp.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void locationInfoNamesThePlaceOfTheFix() throws Exception {
        // A GPS fix at 31.2, 121.5 is set as the last known location of an enabled provider, so
        // locationInfo finds a position for Place to name.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(1);
        LocationManager manager = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        access(page, "{name: 'locationInfo'}");
        // The address fields echo Place: P, C, D, N, and its two address lines "S" and "1" joined
        // as "S 1".
        assertEquals("{\"province\":\"P\",\"city\":\"C\",\"district\":\"D\",\"addrName\":\"N\",\"detailAddr\":\"S 1\","
                + "\"latitude\":31.2,\"longitude\":121.5,\"success\":true}", event(page, "locationInfoListener").toString());
    }

    @Test
    public void locationInfoWithoutFixFails() throws Exception {
        // With no enabled provider and no last fix, the event still arrives, with empty strings,
        // zero coordinates and success false.
        access(page, "{name: 'locationInfo'}");
        assertEquals("{\"province\":\"\",\"city\":\"\",\"district\":\"\",\"addrName\":\"\",\"detailAddr\":\"\","
                + "\"latitude\":0,\"longitude\":0,\"success\":false}", event(page, "locationInfoListener").toString());
    }

    @Test
    public void scanningReadsTheQrCodeOnlyInItsMode() throws Exception {
        // Registering camera 0 lets the scanner open a camera under Robolectric.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        access(page, "{name: 'scanning'}");
        // The scanner is started for a result, and this same intent is later handed back with the
        // scanner's result.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        // A copy of the intent with ScanMode 0x100 gets the same QR frame, but the activity stays
        // open.
        assertFalse(scan(new Intent(intent).putExtra("ScanMode", 0x100)).isFinishing());
        Activity scanner = scan(intent);
        assertTrue(scanner.isFinishing());
        // receiveResult passes the scanner's result code and intent to the page as
        // onActivityResult would, and the page then dispatches scanningListener.
        shadowOf(page).receiveResult(intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("https://a.b/c", event(page, "scanningListener").getString("url"));
    }

    @Test
    public void passwordPageHandsTheSixDigitsToThePage() throws Exception {
        access(page, "{name: 'passwordPage'}");
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(WebPassWordManagerActivity.class, intent).setup().get();
        // et_paypwd is a custom view; its inner EditText is read by reflection so that digits can
        // be typed one at a time.
        EditText input = ReflectionHelpers.getField(screen.findViewById(R.id.et_paypwd), "editText");
        for (char digit : "314159".toCharArray()) {
            input.append(String.valueOf(digit));
        }
        // No confirm step is taken: once the six digits are in, the screen's result already
        // carries them.
        shadowOf(page).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("314159", event(page, "passwordPageListener").getString("password"));
    }

    @Test
    public void openWinLiveRoomOpensTheRoomWithAllItsValues() throws Exception {
        // Each value is its key with "1" appended, so each extra can be checked against its own
        // key.
        List<String> keys = Arrays.asList("roomId", "url", "host", "port", "uid", "teacherName", "teacherIcon",
                "teacherId", "title", "desc");
        JSONObject param = new JSONObject();
        for (String key : keys) {
            param.put(key, key + "1");
        }
        access(page, "{name: 'openWin', extra: {name: 'liveRoom', param: " + param + "}}");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(LiveChatRoomActivity.class.getName(), next.getComponent().getClassName());
        for (String key : keys) {
            assertEquals(key + "1", next.getStringExtra(key));
        }
    }

    /** Serves a widget zip holding the folder A6000000001/ and this entry. */
    private static String widget(MockWebServer server, String entry) throws Exception {
        // The zip holds the directory entry A6000000001/ and then the given entry, whose content
        // is "<p>" + entry + "</p>". The hot update test reads this content back from disk.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("A6000000001/"));
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(("<p>" + entry + "</p>").getBytes());
        }
        // Only one response is queued, so the server answers a single request. MockWebServer hands
        // out queued responses in order whatever the path, so /widget.zip is never checked.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
        server.start();
        return server.url("/widget.zip").toString();
    }

    /** Opens the scanner with this intent and shows its camera a frame holding a QR code of https://a.b/c. */
    private static Activity scan(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(CommonScanActivity.class, intent).setup().get();
        // The first child of the content view is the scanner's SurfaceView.
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric surfaces are never created on their own. Each registered callback gets
        // surfaceCreated by hand before the activity's camera field is read.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("https://a.b/c", BarcodeFormat.QR_CODE, 200, 200);
        // A YUV 4:2:0 frame holds width*height luminance bytes plus half as many chroma bytes. For
        // example, a 640 by 480 preview gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The value 128 leaves the chroma bytes neutral. The loop below then overwrites every
        // luminance byte.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // In the top-left 200 by 200 corner, dark QR modules become 0 and all other pixels
                // become 255, so the code shows black on white.
                frame[y * size.width + x] = (byte) (x < 200 && y < 200 && code.get(x, y) ? 0 : 255);
            }
        }
        // The frame goes to the preview callback that the activity registered. In the default
        // mode, decoding it finishes the activity with the URL as its result.
        shadowOf(camera).invokePreviewCallback(frame);
        return activity;
    }

    /** The device's geocoder: one place for any position. */
    @Implements(Geocoder.class)
    public static class Place {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The same single address is returned whatever latitude, longitude and max are passed.
            Address place = new Address(Locale.CHINA);
            place.setAdminArea("P");
            place.setLocality("C");
            place.setSubLocality("D");
            place.setFeatureName("N");
            place.setAddressLine(0, "S");
            place.setAddressLine(1, "1");
            return Collections.singletonList(place);
        }
    }
}

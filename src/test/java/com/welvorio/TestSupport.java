/*
 * Shared helpers that build the page or launch MainActivity, call the JavaScript bridge by
 * reflection and read back the events it dispatches. They also provide a MockWebServer that keeps
 * uploaded bytes in memory and a content provider standing in for media queries. access and event
 * work together: access invokes accessNative and idles the main looper, then event polls the web
 * view's last evaluated script until the named CustomEvent appears and parses its detail.
 * MediaProvider keeps its state in static fields, so mediaStore resets it before each test that
 * queries or inserts media.
 */
package com.welvorio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.uzmap.pkg.openapi.ExternalActivity;
import com.welvorio.activity.MainActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared setup of the tests: the main looper, the page of an ExternalActivity, module calls. */
public final class TestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, 10000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round idles the main looper first, so work posted by background threads runs
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The 20 ms pause gives network and other background threads time to progress between
            // rounds.
            Thread.sleep(20);
        }
    }

    public static UZWebView webView(ExternalActivity activity) {
        // The content view's first child must be a ViewGroup whose first child is the UZWebView;
        // if that layout differs, these casts throw.
        ViewGroup window = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (UZWebView) window.getChildAt(0);
    }

    /**
     * The results array in launch matches these permissions by index.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO};

    /** Launches MainActivity as the launcher would; the user answers its permission request; 1 s passes. */
    public static MainActivity launch(boolean grant) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // A new int array holds zeros, and zero is PERMISSION_GRANTED, so only a denial needs the
        // array filled.
        int[] results = new int[PERMISSIONS.length];
        if (!grant) {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The answer is given only if MainActivity actually asked. The grant is recorded before
        // the callback, so permission checks inside onRequestPermissionsResult see it.
        if (shadowOf(main).getLastRequestedPermission() != null) {
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            }
            main.onRequestPermissionsResult(100, PERMISSIONS, results);
        }
        // Runs main-looper tasks posted with delays of up to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** The app's page, opened as MainActivity opens it. */
    public static WebPageModule page() {
        return Robolectric.buildActivity(WebPageModule.class,
                new Intent().putExtra("startUrl", "file:///android_asset/widget/index.html")).setup().get();
    }

    /**
     * A server on loopback that answers as the upload server stand-in does: a multipart POST with
     * {"ok": "http://files/<filename>"}, GET /storage/createSecurityToken with an STS token and its
     * own /files/ as returnUrl, PUT /files/<name>?offset=<n> into the file that GET /files/<name> serves.
     */
    public static MockWebServer uploadServer() throws IOException {
        // Maps file names to their bytes. It is concurrent because the dispatcher runs on the
        // server's threads.
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // returnUrl takes the request's Host header, so later uploads come back to this
                // same server.
                if (path.startsWith("/storage/createSecurityToken")) {
                    return new MockResponse().setBody("{\"data\":{\"AccessKeyId\":\"k\",\"AccessKeySecret\":\"s\","
                            + "\"SecurityToken\":\"t\",\"Expiration\":\"2099-01-01T00:00:00Z\",\"returnUrl\":\"http://"
                            + request.getHeader("Host") + "/files/\"}}");
                } else if (request.getMethod().equals("PUT")) {
                    // For "/files/a.jpg?offset=4", name is "a.jpg" and offset is 4.
                    String name = path.substring("/files/".length(), path.indexOf("?offset="));
                    int offset = Integer.parseInt(path.substring(path.indexOf("?offset=") + "?offset=".length()));
                    byte[] part = request.getBody().readByteArray();
                    byte[] file = files.getOrDefault(name, new byte[0]);
                    // The file grows to cover the part. For example, 4 bytes held plus a 6-byte
                    // part at offset 4 gives 10 bytes, and any gap before the offset stays zero.
                    file = Arrays.copyOf(file, Math.max(file.length, offset + part.length));
                    System.arraycopy(part, 0, file, offset, part.length);
                    files.put(name, file);
                    return new MockResponse();
                } else if (request.getMethod().equals("GET") && path.startsWith("/files/")) {
                    byte[] file = files.get(path.substring("/files/".length()));
                    // A GET for a name that was never PUT answers 404.
                    return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(file));
                }
                // Any other request is treated as a multipart upload. The body is cloned so that
                // reading it here leaves it intact for tests that read it later through
                // takeRequest.
                Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(request.getBody().clone().readUtf8());
                return new MockResponse().setBody("{\"ok\":\"http://files/" + (name.find() ? name.group(1) : "") + "\"}");
            }
        });
        server.start();
        return server;
    }

    /** The page's login, with the server as the upload address, the back end and the VOD service. */
    public static void login(ExternalActivity page, MockWebServer server) throws Exception {
        // The vod_service_url meta-data in the app's package info is set to this server's root
        // before login.
        shadowOf(page.getPackageManager()).getInternalMutablePackageInfo(page.getPackageName())
                .applicationInfo.metaData.putString("vod_service_url", server.url("/").toString());
        // uploadImgUrl points at /upload, and domain is the server's http host and port.
        access(page, "{name: 'login', extra: {token: 't', id: '7', name: 'n', uploadImgUrl: '" + server.url("/upload")
                + "', domain: 'http://" + server.getHostName() + ":" + server.getPort() + "'}}");
    }

    /** Calls the page bridge as the page's api.accessNative(JSON.stringify(args)) would. */
    public static void access(ExternalActivity page, String args) throws Exception {
        // The bridge is the object registered on the web view under the name "api".
        Object bridge = shadowOf(webView(page)).getJavascriptInterface("api");
        java.lang.reflect.Method accessNative = bridge.getClass().getMethod("accessNative", String.class);
        accessNative.setAccessible(true);
        // Parsing and reserializing lets tests write relaxed JSON with single quotes and bare
        // keys, which org.json accepts, while the page receives strict JSON.
        accessNative.invoke(bridge, new JSONObject(args).toString());
        // Runs what the call posted to the main looper, so simple jobs have answered by the time
        // access returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the page gets the event name; returns its detail. */
    public static JSONObject event(ExternalActivity page, String name) throws Exception {
        // For name "x", the prefix is window.dispatchEvent(new CustomEvent("x", {detail:
        String prefix = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ", {detail: ";
        // String.valueOf turns a missing script into "null", so polling can start before anything
        // was evaluated. Only the last script is seen, so an event that a later script replaces is
        // missed.
        await(() -> String.valueOf(shadowOf(webView(page)).getLastEvaluatedJavascript()).startsWith(prefix));
        String js = shadowOf(webView(page)).getLastEvaluatedJavascript();
        // The prefix and the four trailing characters "}));" are cut off, leaving the detail's
        // JSON.
        return new JSONObject(js.substring(prefix.length(), js.length() - "}));".length()));
    }

    /** A module call with these parameters whose answers land in answers. */
    public static UZModuleContext call(String params, final List<JSONObject> answers) throws Exception {
        // Each answer the module sends through the callback is appended to answers.
        return new UZModuleContext(new JSONObject(params), answers::add);
    }

    /** Writes a real JPEG of this size, as a camera or the gallery would hold it. */
    public static File jpeg(File file, int width, int height) throws Exception {
        // Parent folders are created first. The image is all black, since a new BufferedImage
        // starts with zeroed pixels.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Stands for the device's MediaStore: queries list these files; inserts are kept. */
    public static void mediaStore(String... paths) {
        // Replaces the static lists that the provider reads and writes, so nothing carries over
        // from an earlier test.
        MediaProvider.paths = new ArrayList<>(Arrays.asList(paths));
        MediaProvider.inserted = new ArrayList<>();
        // The provider is registered under the "media" authority, which MediaStore URIs use.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Answers every query with one row per path and records every insert; delete, update and
     * getType do nothing.
     */
    public static class MediaProvider extends ContentProvider {
        public static List<String> paths;
        public static List<ContentValues> inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, args and order are ignored. Each path becomes one row: the _id column
            // gets its 1-based index as a string, and every other column gets the path. For
            // example, paths [p.jpg] with projection [_id, _data] give ["1", p.jpg], matching the
            // ".../1" URI that pick returns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = projection[c].equals("_id") ? String.valueOf(i + 1) : paths.get(i);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The returned URI ends with the insert count, so the first insert gives .../1.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** As access, but leaves what the call posted to the main looper unrun. */
    public static void accessPending(ExternalActivity page, String args) throws Exception {
        // Unlike access, this does not idle the main looper, so a test can look at the state
        // before the posted work runs.
        Object bridge = shadowOf(webView(page)).getJavascriptInterface("api");
        java.lang.reflect.Method accessNative = bridge.getClass().getMethod("accessNative", String.class);
        accessNative.setAccessible(true);
        accessNative.invoke(bridge, new JSONObject(args).toString());
    }
}

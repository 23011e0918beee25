package com.welvorio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Shared setup of the tests: the main looper, the page of an ExternalActivity, module calls. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    public static UZWebView webView(ExternalActivity activity) {
        ViewGroup window = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (UZWebView) window.getChildAt(0);
    }

    /** Calls the page bridge as the page's api.accessNative(JSON.stringify(args)) would. */
    public static void access(ExternalActivity page, String args) throws Exception {
        Object bridge = shadowOf(webView(page)).getJavascriptInterface("api");
        java.lang.reflect.Method accessNative = bridge.getClass().getMethod("accessNative", String.class);
        accessNative.setAccessible(true);
        accessNative.invoke(bridge, new JSONObject(args).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the page gets the event name; returns its detail. */
    public static JSONObject event(ExternalActivity page, String name) throws Exception {
        String prefix = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ", {detail: ";
        await(() -> String.valueOf(shadowOf(webView(page)).getLastEvaluatedJavascript()).startsWith(prefix));
        String js = shadowOf(webView(page)).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(prefix.length(), js.length() - "}));".length()));
    }

    /** A module call with these parameters whose answers land in answers. */
    public static UZModuleContext call(String params, final List<JSONObject> answers) throws Exception {
        return new UZModuleContext(new JSONObject(params), answers::add);
    }

    /** Writes a real JPEG of this size, as a camera or the gallery would hold it. */
    public static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Stands for the device's MediaStore: queries list these files; inserts are kept. */
    public static void mediaStore(String... paths) {
        MediaProvider.paths = new ArrayList<>(Arrays.asList(paths));
        MediaProvider.inserted = new ArrayList<>();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    public static class MediaProvider extends ContentProvider {
        public static List<String> paths;
        public static List<ContentValues> inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
}

package com.welvorio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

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

    /** A module call with these parameters whose answers land in answers. */
    public static UZModuleContext call(String params, final List<JSONObject> answers) throws Exception {
        return new UZModuleContext(new JSONObject(params), answers::add);
    }
}

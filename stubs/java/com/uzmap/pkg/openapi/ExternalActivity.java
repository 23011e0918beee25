/*
 * Stand-in for the APICloud engine's ExternalActivity (the host of this code; not served): an
 * Activity whose content is a UZWebView that loads the intent's "startUrl". The page reaches
 * onHtml5AccessRequest through the JavaScript interface "api":
 * api.accessNative(JSON.stringify({name, extra})); events sent with sendEventToHtml5 reach the page
 * as window events of that name whose detail is the extra.
 */
package com.uzmap.pkg.openapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalActivity extends Activity {

    private UZWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APICloud.initialize(this);
        mWebView = new UZWebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new PageBridge(), "api");
        RelativeLayout window = new RelativeLayout(this);
        window.addView(mWebView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(window);
        String startUrl = getIntent().getStringExtra("startUrl");
        if (startUrl != null) {
            mWebView.loadUrl(startUrl);
        }
    }

    protected boolean onHtml5AccessRequest(WebViewProvider provider, UZModuleContext moduleContext) {
        return false;
    }

    public void sendEventToHtml5(final String name, final JSONObject extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
                        + ", {detail: " + (extra == null ? "{}" : extra.toString()) + "}));", null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mWebView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mWebView.clean();
        super.onDestroy();
    }

    private class PageBridge implements WebViewProvider {

        @JavascriptInterface
        public void accessNative(String args) throws JSONException {
            final JSONObject params = new JSONObject(args);
            final String name = params.optString("name");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onHtml5AccessRequest(PageBridge.this, new UZModuleContext(params, new ValueCallback<JSONObject>() {
                        @Override
                        public void onReceiveValue(JSONObject ret) {
                            sendEventToHtml5(name, ret);
                        }
                    }));
                }
            });
        }
    }
}

/*
 * Stand-in for the APICloud engine's UZModule: a native module made on a page's UZWebView. mContext is
 * the web view's Activity; views are inserted over the page in the web view's window.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    protected Activity mContext;
    private final UZWebView mWebView;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = (Activity) webView.getContext();
        webView.addModule(this);
    }

    public Context getContext() {
        return mContext;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mWebView.startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onClean() {
    }

    public final void clean() {
        onClean();
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        ((ViewGroup) mWebView.getParent()).addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void runOnUiThreadDelay(Runnable action, long delay) {
        mUiHandler.postDelayed(action, delay);
    }
}

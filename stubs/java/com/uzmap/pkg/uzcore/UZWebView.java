/*
 * Stand-in for the APICloud engine's UZWebView: the page's web view. It keeps the modules made on it,
 * hands each the result of the activity it started and cleans them when its window closes.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import java.util.ArrayList;
import java.util.List;

public class UZWebView extends WebView {

    private final List<UZModule> mModules = new ArrayList<UZModule>();
    private final SparseArray<UZModule> mWaiting = new SparseArray<UZModule>();

    public UZWebView(Context context) {
        super(context);
    }

    public void addModule(UZModule module) {
        mModules.add(module);
    }

    public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
        mWaiting.put(requestCode, module);
        ((Activity) getContext()).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule module = mWaiting.get(requestCode);
        mWaiting.remove(requestCode);
        if (module != null) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void clean() {
        for (UZModule module : mModules) {
            module.clean();
        }
        mModules.clear();
    }
}

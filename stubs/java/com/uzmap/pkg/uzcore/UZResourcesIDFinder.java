/*
 * Stand-in for the APICloud engine's UZResourcesIDFinder: resource ids by name, in the app's package.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

import com.uzmap.pkg.openapi.APICloud;

public class UZResourcesIDFinder {

    private static int find(String name, String type) {
        Context context = APICloud.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResLayoutID(String name) {
        return find(name, "layout");
    }

    public static int getResIdID(String name) {
        return find(name, "id");
    }

    public static int getResDrawableID(String name) {
        return find(name, "drawable");
    }

    public static int getResAnimID(String name) {
        return find(name, "anim");
    }
}

/*
 * Stand-in for AMap's MapView (a map renderer, not served): a plain view that draws no tiles and
 * holds its map.
 */
package com.amap.api.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {

    private final AMap mMap = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public AMap getMap() {
        return mMap;
    }
}

/*
 * Stand-in for AMap's LocationSource (the map SDK is not served): what feeds the map its own
 * position. The map activates it when its my-location layer is turned on.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}

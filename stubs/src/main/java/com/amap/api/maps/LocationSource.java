// Stand-in for the map vendor's maps SDK: the app's source of "my location" for the map, activated
// by the map when my-location is enabled.
package com.amap.api.maps;

public interface LocationSource {

    /** Handed to activate(); the app sends nothing through it. */
    interface OnLocationChangedListener {
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}

// Stand-in for the map vendor's search SDK: one geocoding match.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {
    private final LatLonPoint mPoint;

    GeocodeAddress(LatLonPoint point) {
        mPoint = point;
    }

    public LatLonPoint getLatLonPoint() {
        return mPoint;
    }
}

// Stand-in for the map vendor's location SDK: a device fix with the address of the nearest place of
// amap/places.json (within 50 km; empty strings otherwise) and an outcome code (0 = success).
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;
import com.amap.api.services.core.Places;

public class AMapLocation extends Location {
    private static final float ADDRESS_RANGE_METRES = 50000;

    private final AMapLocException mException;
    private String mCity = "", mStreet = "";

    /** A successful fix, addressed from the place data. */
    public AMapLocation(Location fix) {
        super(fix);
        mException = new AMapLocException(0);
        // The address comes from local place data within 50 km, not from the vendor's network
        // reverse geocoding as in the real SDK.
        Places.Place p = Places.nearest(fix.getLatitude(), fix.getLongitude(), ADDRESS_RANGE_METRES);
        if (p != null) {
            mCity = p.city;
            mStreet = p.street;
        }
    }

    /** A failed fix with the given non-zero code. */
    public AMapLocation(String provider, int errorCode) {
        super(provider);
        mException = new AMapLocException(errorCode);
    }

    public AMapLocException getAMapException() {
        return mException;
    }

    public String getCity() {
        return mCity;
    }

    public String getStreet() {
        return mStreet;
    }
}

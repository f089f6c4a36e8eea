// Stand-in for the map vendor's search SDK: a geocoding request (place name within a city).
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    final String mLocationName;
    final String mCity;

    public GeocodeQuery(String locationName, String city) {
        mLocationName = locationName;
        mCity = city;
    }
}

// Stand-in for the map vendor's search SDK: one place found by a POI search.
package com.amap.api.services.core;

public class PoiItem {
    private final Places.Place mPlace;

    public PoiItem(Places.Place place) {
        mPlace = place;
    }

    public String getTitle() {
        return mPlace.title;
    }

    public String getProvinceName() {
        return mPlace.province;
    }

    public String getAdName() {
        return mPlace.adName;
    }

    public String getSnippet() {
        return mPlace.snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return new LatLonPoint(mPlace.lat, mPlace.lon);
    }
}

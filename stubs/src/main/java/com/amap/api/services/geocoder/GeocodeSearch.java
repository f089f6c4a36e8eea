// Stand-in for the map vendor's geocoding service: matches the name against the titles and
// addresses of the places in amap/places.json within the query's city, and answers the listener on
// the main looper with code 0 (an exact title first; an empty list when nothing matches).
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onGeocodeSearched(GeocodeResult result, int rCode);

        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener mListener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    /**
     * Unlike the SDK, which does the lookup off the calling thread, this search runs at once on
     * the caller's thread and only the reply is posted to the main looper.
     */
    public void getFromLocationNameAsyn(GeocodeQuery query) {
        String name = query.mLocationName == null ? "" : query.mLocationName.trim();
        List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
        if (name.length() > 0) {
            for (Places.Place p : Places.all()) {
                if (Places.inCity(p, query.mCity)
                        && (p.title.contains(name) || name.contains(p.title) || p.snippet.contains(name))) {
                    // An exact title match comes first.
                    found.add(p.title.equals(name) ? 0 : found.size(),
                            new GeocodeAddress(new LatLonPoint(p.lat, p.lon)));
                }
            }
        }
        final GeocodeResult result = new GeocodeResult(found);
        final OnGeocodeSearchListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGeocodeSearched(result, 0);
                }
            }
        });
    }
}

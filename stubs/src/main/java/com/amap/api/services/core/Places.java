// Stand-in helper (no SDK class): the places of amap/places.json, which the location, geocoding,
// input-tip and POI-search stand-ins search in place of the map vendor's servers.
package com.amap.api.services.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

public final class Places {

    public static final class Place {
        public final String title, province, city, adName, street, snippet;
        public final double lat, lon;

        Place(JSONObject o) {
            title = o.optString("title");
            province = o.optString("province");
            city = o.optString("city");
            adName = o.optString("adName");
            street = o.optString("street");
            snippet = o.optString("snippet");
            lat = o.optDouble("lat");
            lon = o.optDouble("lon");
        }

        /** Great-circle distance in metres from this place to the point. */
        public float distanceTo(double latitude, double longitude) {
            return AMapUtils.calculateLineDistance(new LatLng(lat, lon), new LatLng(latitude, longitude));
        }
    }

    private static List<Place> sPlaces;

    private Places() {
    }

    public static synchronized List<Place> all() {
        if (sPlaces == null) {
            List<Place> list = new ArrayList<Place>();
            try {
                InputStream in = Places.class.getClassLoader().getResourceAsStream("amap/places.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Place(array.getJSONObject(i)));
                }
            } catch (Exception e) {
                throw new IllegalStateException("amap/places.json unreadable", e);
            }
            sPlaces = Collections.unmodifiableList(list);
        }
        return sPlaces;
    }

    /** An empty city matches all; "北京" and "北京市" name the same city. */
    public static boolean inCity(Place p, String city) {
        if (city == null || city.trim().length() == 0) {
            return true;
        }
        String c = city.trim();
        return p.city.startsWith(c) || c.startsWith(p.city);
    }

    /** The place nearest to the point within maxMetres, or null. */
    public static Place nearest(double latitude, double longitude, float maxMetres) {
        Place best = null;
        float bestDistance = maxMetres;
        for (Place p : all()) {
            float d = p.distanceTo(latitude, longitude);
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }
}

// Stand-in for the map vendor's POI-search service: the places of amap/places.json in the query's
// city whose title or address contains the keyword (the category is not used), within the bound's
// radius and nearest first when a bound is set, cut to page pageNum (from 0) of pageSize; answered
// on the main looper with code 0.
package com.amap.api.services.poisearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    /** Equal only to itself, so a reply can be matched to the very query that asked for it. */
    public static class Query {
        final String mQuery;
        final String mCity;
        int mPageSize = 20;
        int mPageNum;

        public Query(String query, String ctgr, String city) {
            mQuery = query;
            mCity = city;
        }

        public void setPageSize(int pageSize) {
            mPageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            mPageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint mCenter;
        final int mRadius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            mCenter = center;
            mRadius = radiusInMeters;
        }
    }

    private final Query mQuery;
    private SearchBound mBound;
    private OnPoiSearchListener mListener;

    public PoiSearch(Context context, Query query) {
        mQuery = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        mListener = listener;
    }

    public void setBound(SearchBound bound) {
        mBound = bound;
    }

    /**
     * Unlike the SDK, which sends the search off the calling thread, the matching, sorting and
     * paging all run here on the caller's thread; only the reply is posted to the main looper.
     */
    public void searchPOIAsyn() {
        final Query query = mQuery;
        final SearchBound bound = mBound;
        String key = query.mQuery == null ? "" : query.mQuery.trim();
        List<Places.Place> found = new ArrayList<Places.Place>();
        for (Places.Place p : Places.all()) {
            if (Places.inCity(p, query.mCity) && (p.title.contains(key) || p.snippet.contains(key))
                    && (bound == null || distance(p, bound) <= bound.mRadius)) {
                found.add(p);
            }
        }
        if (bound != null) {
            Collections.sort(found, new Comparator<Places.Place>() {
                @Override
                public int compare(Places.Place a, Places.Place b) {
                    return Float.compare(distance(a, bound), distance(b, bound));
                }
            });
        }
        final ArrayList<PoiItem> page = new ArrayList<PoiItem>();
        int from = query.mPageNum * query.mPageSize;
        for (int i = from; i >= 0 && i < found.size() && i < from + query.mPageSize; i++) {
            page.add(new PoiItem(found.get(i)));
        }
        final OnPoiSearchListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(new PoiResult(query, page), 0);
                }
            }
        });
    }

    private static float distance(Places.Place p, SearchBound bound) {
        return p.distanceTo(bound.mCenter.getLatitude(), bound.mCenter.getLongitude());
    }
}

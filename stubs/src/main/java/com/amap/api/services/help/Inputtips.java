// Stand-in for the map vendor's input-tips service: the places of amap/places.json in the given
// city whose title, address or district contains the keyword, answered on the main looper with
// code 0. An empty keyword is refused with AMapException.
package com.amap.api.services.help;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.Places;

public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final InputtipsListener mListener;

    public Inputtips(Context context, InputtipsListener listener) {
        mListener = listener;
    }

    /**
     * The search runs on the caller's thread and only the tips are posted, whereas the SDK does
     * the request off that thread.
     */
    public void requestInputtips(String keyword, String city) throws AMapException {
        if (keyword == null || keyword.trim().length() == 0) {
            throw new AMapException("empty keyword");
        }
        String key = keyword.trim();
        final List<Tip> tips = new ArrayList<Tip>();
        for (Places.Place p : Places.all()) {
            if (Places.inCity(p, city)
                    && (p.title.contains(key) || p.snippet.contains(key) || p.adName.contains(key))) {
                tips.add(new Tip(p.title, p.city + p.adName));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onGetInputtips(tips, 0);
            }
        });
    }
}

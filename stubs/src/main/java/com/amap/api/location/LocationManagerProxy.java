// Stand-in for the map vendor's location SDK: hands on the fixes of Android's LocationManager
// (network provider, and GPS once setGpsEnable(true)) as AMapLocation, on the main looper. A
// negative minTime asks for a single fix; a last known fix of those providers answers at once.
// Without a usable provider or permission the listener gets a fix with error code
// ERROR_NO_LOCATION. In a Robolectric test a fix is given with, e.g.,
// shadowOf(locationManager).simulateLocation(location) (provider "network").
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
    /** Error code of a fix that could not be had (no provider or no permission). */
    public static final int ERROR_NO_LOCATION = 1;

    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, LocationListener> mRequests = new HashMap<AMapLocationListener, LocationListener>();
    private boolean mGpsEnable;

    private LocationManagerProxy(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void setGpsEnable(boolean enable) {
        mGpsEnable = enable;
    }

    /** The provider name is not used: every request is the network fix, plus GPS if enabled. */
    public void requestLocationData(String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        removeUpdates(listener);
        final boolean single = minTime < 0;
        LocationListener platform = new LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                if (mRequests.get(listener) != this
                        || (LocationManager.GPS_PROVIDER.equals(fix.getProvider()) && !mGpsEnable)) {
                    return;
                }
                if (single) {
                    removeUpdates(listener);
                }
                listener.onLocationChanged(new AMapLocation(fix));
            }
        };
        mRequests.put(listener, platform);
        Location last = null;
        boolean registered = false;
        try {
            for (String p : PROVIDERS) {
                if (mManager.getAllProviders().contains(p)) {
                    mManager.requestLocationUpdates(p, Math.max(0, minTime), minDistance, platform, Looper.getMainLooper());
                    registered = true;
                    Location known = mManager.getLastKnownLocation(p);
                    if (known != null && (mGpsEnable || !LocationManager.GPS_PROVIDER.equals(p))
                            && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
        } catch (SecurityException e) {
            registered = false;
        }
        if (!registered) {
            removeUpdates(listener);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(new AMapLocation("lbs", ERROR_NO_LOCATION));
                }
            });
        } else if (last != null) {
            final Location fix = last;
            final LocationListener request = platform;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.onLocationChanged(fix);
                }
            });
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener platform = mRequests.remove(listener);
        if (platform != null) {
            mManager.removeUpdates(platform);
        }
    }
}

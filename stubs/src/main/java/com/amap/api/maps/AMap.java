// Stand-in for the map vendor's maps SDK: the map controller of a MapView. It keeps the camera
// position, tells the camera listener of every camera move (change, then change finish) on the main
// looper, pans the camera when the view is dragged, hands touches to the touch listener and activates
// the LocationSource when my-location is enabled. Test hook: getCameraPosition().
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(39.908722, 116.397499), 10);
    private OnCameraChangeListener mCameraListener;
    private OnMapTouchListener mTouchListener;
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private float mDownX, mDownY;

    AMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mTouchListener = listener;
    }

    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        final LocationSource source = mLocationSource;
        if (source == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMyLocationEnabled) {
                    // The listener handed to activate() has no onLocationChanged(Location), unlike
                    // the SDK's, through which the app passes fixes for the map to draw its
                    // location.
                    source.activate(new LocationSource.OnLocationChangedListener() {
                    });
                } else {
                    source.deactivate();
                }
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.applyTo(mCamera);
        final CameraPosition position = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraListener != null) {
                    mCameraListener.onCameraChange(position);
                    mCameraListener.onCameraChangeFinish(position);
                }
            }
        });
    }

    /** A touch on the MapView: handed to the listener; a drag moves the centre with the finger. */
    void onTouch(MotionEvent event) {
        if (mTouchListener != null) {
            mTouchListener.onTouch(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && (event.getX() != mDownX || event.getY() != mDownY)) {
            // Web Mercator scale of 256-pixel tiles at this zoom, in metres per pixel.
            double lat = mCamera.target.latitude;
            double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, mCamera.zoom);
            double dLat = (event.getY() - mDownY) * metresPerPixel / 111320.0;
            double dLon = -(event.getX() - mDownX) * metresPerPixel / (111320.0 * Math.cos(Math.toRadians(lat)));
            moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat + dLat, mCamera.target.longitude + dLon)));
        }
    }
}

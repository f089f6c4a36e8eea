// Stand-in for the map vendor's maps SDK: a camera change (new centre or new zoom level).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition old) {
        return new CameraPosition(mTarget != null ? mTarget : old.target, mZoom != null ? mZoom : old.zoom);
    }
}

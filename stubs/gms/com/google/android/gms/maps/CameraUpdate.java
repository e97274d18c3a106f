// Stand-in for Google Play services' CameraUpdate (com.google.android.gms.maps), which no
// registry serves here. Holds the target and the zoom (NaN keeps the map's zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

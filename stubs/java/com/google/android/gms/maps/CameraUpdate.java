/*
 * Stand-in for the Google Maps Android API: where the camera goes, and at which zoom (NaN keeps
 * the zoom it has).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

/*
 * Stand-in for the Google Maps Android API: fitting bounds centres the camera on them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height,
            int padding) {
        // Keeps the zoom; the real call zooms to fit.
        return new CameraUpdate(bounds.getCenter(), Float.NaN);
    }
}

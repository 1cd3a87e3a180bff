/*
 * Stand-in for the Google Maps Android API (not served by any registry here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

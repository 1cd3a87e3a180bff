/*
 * Stand-in for the Google Maps Android API: the placeholder map has no controls to show.
 */
package com.google.android.gms.maps;

public class UiSettings {

    /**
     * Ignored here; real ones toggle controls.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}

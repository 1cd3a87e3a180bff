/*
 * Stand-in for the Google Maps Android API: a marker on a GoogleMap, which removing takes off it.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {
    private final MarkerOptions options;
    private final Collection<Marker> map;
    private final Runnable redraw;

    public Marker(MarkerOptions options, Collection<Marker> map, Runnable redraw) {
        this.options = options;
        this.map = map;
        this.redraw = redraw;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void remove() {
        map.remove(this);
        redraw.run();
    }
}

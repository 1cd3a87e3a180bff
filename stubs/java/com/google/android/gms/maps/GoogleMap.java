/*
 * Stand-in for the Google Maps Android API: keeps the markers, route, camera, map type and
 * my-location listener (fed by the device's GPS fixes) and shows them as text on the placeholder.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            render();
        }
    };
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget;
    private float zoom;
    private OnMyLocationChangeListener myLocationChangeListener;
    private android.location.LocationListener myLocationListener;
    private TextView view;

    GoogleMap(Context context) {
        this.context = context;
    }

    void setView(TextView view) {
        this.view = view;
        render();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        render();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        render();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        render();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom))
            zoom = update.zoom;
        render();
    }

    /**
     * Jumps at once; the real map animates the camera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Other values render as normal; the real map also offers none, terrain and hybrid.
     */
    public void setMapType(int type) {
        mapType = type;
        render();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * Only feeds GPS fixes to the listener; the real map also draws a location dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (myLocationListener != null)
            manager.removeUpdates(myLocationListener);
        myLocationListener = null;
        if (!enabled)
            return;
        myLocationListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (myLocationChangeListener != null)
                    myLocationChangeListener.onMyLocationChange(location);
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener,
                Looper.getMainLooper());
    }

    private void render() {
        if (view == null)
            return;
        StringBuilder text = new StringBuilder("Map (")
                .append(mapType == MAP_TYPE_SATELLITE ? "satellite" : "normal").append(')');
        if (cameraTarget != null)
            text.append(String.format(Locale.US, "\ncamera %.5f, %.5f zoom %.0f",
                    cameraTarget.latitude, cameraTarget.longitude, zoom));
        for (Marker marker : markers)
            text.append("\nmarker ").append(marker.getTitle()).append(String.format(Locale.US,
                    " at %.5f, %.5f", marker.getPosition().latitude, marker.getPosition().longitude));
        for (Polyline polyline : polylines)
            text.append("\nroute of ").append(polyline.getPoints().size()).append(" points");
        view.setText(text);
    }
}

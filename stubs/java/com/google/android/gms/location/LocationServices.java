/*
 * Stand-in for Google Play services' fused location provider: requested updates are handed on to
 * the platform's LocationManager (GPS), so the fixes the device reports reach the listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        /**
         * The client's connection is not checked here, unlike the library, which throws
         * IllegalStateException when it is not connected; updates come from GPS only.
         */
        public void requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, platformListener);
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.interval, request.smallestDisplacement, platformListener,
                    Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client,
                LocationListener listener) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null)
                locationManager(client).removeUpdates(platformListener);
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}

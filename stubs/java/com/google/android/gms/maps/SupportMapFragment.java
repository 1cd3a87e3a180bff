/*
 * Stand-in for the Google Maps Android API: a support Fragment whose view is a plain placeholder
 * that writes out what the map holds (type, camera, markers, route) instead of drawing tiles.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(0xFFE8EAD3);
        view.setTextColor(0xFF37474F);
        view.setPadding(24, 24, 24, 24);
        getMap().setView(view);
        return view;
    }

    /**
     * Calls back on the next main-loop turn, possibly before the view exists; the real one waits
     * for a ready map.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    private GoogleMap getMap() {
        if (map == null)
            map = new GoogleMap(getContext().getApplicationContext());
        return map;
    }
}

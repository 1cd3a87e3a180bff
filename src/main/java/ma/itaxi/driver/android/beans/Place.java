/*
 * Holds one search result's address and coordinates, filled only by parsePlaces from a JSON array
 * of objects with address, lat and lng. getLatLng builds a new map point from the two stored
 * doubles on each call.
 */
package ma.itaxi.driver.android.beans;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A place found by the place search: its address and where it is.
 */
public class Place {

    private String adress;
    private double latitude;
    private double longitude;

    public String getAdress() {
        return adress;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * A null array gives null. Places are read with getString and getDouble, so one that lacks its
     * address or a coordinate is left out.
     */
    public static ArrayList<Place> parsePlaces(JSONArray array) {
        if (array == null)
            return null;
        ArrayList<Place> places = new ArrayList<Place>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                Place place = new Place();
                place.adress = json.getString("address");
                place.latitude = json.getDouble("lat");
                place.longitude = json.getDouble("lng");
                // The place is added only after all three reads succeed, so a failure part-way
                // never adds a half-filled place.
                places.add(place);
            } catch (Exception e) {
                // The error is printed and the loop goes on with the next element.
                e.printStackTrace();
            }
        }
        return places;
    }
}

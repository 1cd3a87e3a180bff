/*
 * Holds one taxi trip as a serializable bean, fills it from three JSON shapes and keeps the
 * current trip in shared preferences. parseTrip and parseForcedTrip read a flat trip object.
 * parseTripShow reads a wrapper that holds a nested trip plus completion, date and time, and
 * parseTrips runs parseTripShow on each element of an array. saveTrip, getStoredTrip and clearTrip
 * share the same thirteen preference keys: saveTrip writes a subset of the fields, getStoredTrip
 * rebuilds a Trip only when the stored id is positive, and clearTrip removes every one of those
 * keys.
 */
package ma.itaxi.driver.android.beans;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Serializable {

	/**
	 * Kept fixed so that serialized Trip instances still deserialize after compatible field
	 * changes; changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * reservation, privateCar and prePaid are read with optBoolean defaulting to false in
     * parseTrip and parseForcedTrip. parseTripShow never sets them, and saveTrip persists all
     * three.
     */
    private boolean reservation;
	
	private boolean privateCar;

	private boolean prePaid;

    private int id;

    /**
     * None of the JSON parsers set traverIn, so it stays false on parsed trips; only setTraverIn
     * and getStoredTrip change it, and saveTrip persists it.
     */
    private boolean traverIn;

    private String pickupTitle;
	private String pickupAddress;
	private double pickupLatitude;
	private double pickupLongitude;

    private String destinationTitle;
	private String destinationAddress;
	private double destinationLatitude;
	private double destinationLongitude;
	
	/**
	 * Passengers and the three prices come only from JSON; saveTrip does not persist them, so a
	 * Trip from getStoredTrip has 0 for each.
	 */
	private int passengers;
	private double priceTotal;
	private double priceDriver;
	private double priceITaxi;

	/**
	 * time and date are set only by parseTripShow and are kept as the server strings, unparsed.
	 */
	private String time;
	private String date;
	
	private boolean complete;
	
	/**
	 * True only on trips built by parseForcedTrip.
	 */
	private boolean forcedTrip;

	/**
	 * lady, name and phone are filled only by parseForcedTrip, from its "traveler" object.
	 */
	private boolean lady;
	private String name;
	private String phone;
	
	
	public boolean isReservation() {
		return reservation;
	}

	public void setReservation(boolean reservation) {
		this.reservation = reservation;
	}

	public boolean isPrivateCar() {
		return privateCar;
	}

	public void setPrivateCar(boolean privateCar) {
		this.privateCar = privateCar;
	}

	public boolean isPrePaid() {
		return prePaid;
	}

	public void setPrePaid(boolean prePaid) {
		this.prePaid = prePaid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isTraverIn() {
		return traverIn;
	}

	public void setTraverIn(boolean traverIn) {
		this.traverIn = traverIn;
	}

	/**
	 * Returns the raw field, unlike the pickup address and the destination title and address
	 * getters, so it can be null or the text "null".
	 */
	public String getPickupTitle() {
		return pickupTitle;
	}

	public void setPickupTitle(String pickupTitle) {
		this.pickupTitle = pickupTitle;
	}

	public String getPickupAddress() {
		return check(pickupAddress);
	}

	public void setPickupAddress(String pickupAddress) {
		this.pickupAddress = pickupAddress;
	}

	public double getPickupLatitude() {
		return pickupLatitude;
	}

	public void setPickupLatitude(double pickupLatitude) {
		this.pickupLatitude = pickupLatitude;
	}

	public double getPickupLongitude() {
		return pickupLongitude;
	}

	public void setPickupLongitude(double pickupLongitude) {
		this.pickupLongitude = pickupLongitude;
	}

	public String getDestinationTitle() {
		return check(destinationTitle);
	}

	public void setDestinationTitle(String destinationTitle) {
		this.destinationTitle = destinationTitle;
	}

	public String getDestinationAddress() {
		return check(destinationAddress);
	}

	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public double getDestinationLatitude() {
		return destinationLatitude;
	}

	public void setDestinationLatitude(double destinationLatitude) {
		this.destinationLatitude = destinationLatitude;
	}

	public double getDestinationLongitude() {
		return destinationLongitude;
	}

	public void setDestinationLongitude(double destinationLongitude) {
		this.destinationLongitude = destinationLongitude;
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPassengers(int passengers) {
		this.passengers = passengers;
	}

	public double getPriceTotal() {
		return priceTotal;
	}

	public void setPriceTotal(double priceTotal) {
		this.priceTotal = priceTotal;
	}

	public double getPriceDriver() {
		return priceDriver;
	}

	public void setPriceDriver(double priceDriver) {
		this.priceDriver = priceDriver;
	}

	public double getPriceITaxi() {
		return priceITaxi;
	}

	public void setPriceITaxi(double priceITaxi) {
		this.priceITaxi = priceITaxi;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}
	
	/**
	 * Builds a new LatLng from the stored coordinates on each call. An unset trip gives (0, 0).
	 */
	public LatLng getPickup() {
		return new LatLng(this.pickupLatitude,this.pickupLongitude);
	}

	public LatLng getDestination() {
		return new LatLng(this.destinationLatitude,this.destinationLongitude);
	}

	public boolean isForcedTrip() {
		return forcedTrip;
	}

	public void setForcedTrip(boolean forcedTrip) {
		this.forcedTrip = forcedTrip;
	}

	public boolean isLady() {
		return lady;
	}

	public void setLady(boolean lady) {
		this.lady = lady;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public static Trip parseTrip(JSONObject json){

		// A null object gives null rather than an empty Trip.
		if (json == null) return null;

		Trip item = null;
		// The Trip is created before the first read, so a missing or mistyped key returns a partly
		// filled Trip instead of null. For example, with no "price" object, id, pickup,
		// destination and passengers are set, while the prices stay 0 and the three flags stay
		// false.
		try {
			item = new Trip();
			item.setId(json.getInt("tripId"));
			item.setPickupAddress(json.getJSONObject("pickup").getString("address"));
			item.setPickupTitle(json.getJSONObject("pickup").getString("title"));
			item.setPickupLatitude(json.getJSONObject("pickup").getDouble("lat"));
			item.setPickupLongitude(json.getJSONObject("pickup").getDouble("lng"));

			item.setDestinationAddress(json.getJSONObject("destination").getString("address"));
			item.setDestinationTitle(json.getJSONObject("destination").getString("title"));
			item.setDestinationLatitude(json.getJSONObject("destination").getDouble("lat"));
			item.setDestinationLongitude(json.getJSONObject("destination").getDouble("lng"));

			item.setPassengers(json.getInt("passengers"));

			item.setPriceTotal(json.getJSONObject("price").getDouble("total"));
			item.setPriceDriver(json.getJSONObject("price").getDouble("driver"));
			item.setPriceITaxi(json.getJSONObject("price").getDouble("itaxi"));

			// These keys are optional; when absent or not boolean they default to false instead of
			// aborting the parse.
			item.setReservation(json.optBoolean("reservation",false));
			item.setPrivateCar(json.optBoolean("privateCar", false));
			item.setPrePaid(json.optBoolean("prepaid", false));

		} catch (Exception e) {
			e.printStackTrace();
		}


		return item;
	}
	
	public static Trip parseForcedTrip(JSONObject json){

		if (json == null) return null;

		Trip item = null;
		try {
			item = new Trip();
			item.setId(json.getInt("tripId"));
			item.setPickupAddress(json.getJSONObject("pickup").getString("address"));
			item.setPickupTitle(json.getJSONObject("pickup").getString("title"));
			item.setPickupLatitude(json.getJSONObject("pickup").getDouble("lat"));
			item.setPickupLongitude(json.getJSONObject("pickup").getDouble("lng"));

			item.setDestinationAddress(json.getJSONObject("destination").getString("address"));
			item.setDestinationTitle(json.getJSONObject("destination").getString("title"));
			item.setDestinationLatitude(json.getJSONObject("destination").getDouble("lat"));
			item.setDestinationLongitude(json.getJSONObject("destination").getDouble("lng"));

			item.setPassengers(json.getInt("passengers"));
			item.setPriceTotal(json.getJSONObject("price").getDouble("total"));
			item.setPriceDriver(json.getJSONObject("price").getDouble("driver"));
			item.setPriceITaxi(json.getJSONObject("price").getDouble("itaxi"));
			
			// Set before the traveler is read. If "traveler" is missing, the Trip is still marked
			// forced, with null name and phone, lady false, and the three optional flags left
			// false because they are read afterwards.
			item.setForcedTrip(true);
			
			item.setName(json.getJSONObject("traveler").getString("firstName"));
			item.setPhone(json.getJSONObject("traveler").getString("phone"));
			item.setLady(json.getJSONObject("traveler").getBoolean("lady"));

			item.setReservation(json.optBoolean("reservation",false));
			item.setPrivateCar(json.optBoolean("privateCar", false));
			item.setPrePaid(json.optBoolean("prepaid", false));

		} catch (Exception e) {
			e.printStackTrace();
		}


		return item;
	}

	public static void saveTrip (Context mContext, Trip trip) {
		// The string values go through the getters, so the addresses and the destination title are
		// stored as "" when null or "null", while the pickup title is stored as is.
		PreferencesManager.saveIntegerToSharedPreferences(mContext, Constants.SP_TRIP_ID, trip.getId());
		PreferencesManager.saveBooleanToSharedPreferences(mContext, Constants.SP_TRIP_TRAVELER_IN, trip.isTraverIn());
		PreferencesManager.saveStringToSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_ADRESS, trip.getDestinationAddress());
		PreferencesManager.saveStringToSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_TITLE, trip.getDestinationTitle());
		PreferencesManager.saveStringToSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_ADRESS, trip.getPickupAddress());
		PreferencesManager.saveStringToSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_TITLE, trip.getPickupTitle());

		// Coordinates are stored as strings by concatenation, for example 33.5898 becomes
		// "33.5898". getStoredTrip turns them back with Double.parseDouble, which gives back the
		// same double.
		PreferencesManager.saveStringToSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_LATITUDE, trip.getDestinationLatitude()+"");
		PreferencesManager.saveStringToSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_LONGITUDE, trip.getDestinationLongitude()+"");

		PreferencesManager.saveStringToSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_LATITUDE, trip.getPickupLatitude()+"");
		PreferencesManager.saveStringToSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_LONGITUDE, trip.getPickupLongitude()+"");

		PreferencesManager.saveBooleanToSharedPreferences(mContext, Constants.SP_TRIP_IS_PREPAID, trip.isPrePaid());
		PreferencesManager.saveBooleanToSharedPreferences(mContext, Constants.SP_TRIP_IS_PRIVATE, trip.isPrivateCar());
		PreferencesManager.saveBooleanToSharedPreferences(mContext, Constants.SP_TRIP_IS_RESERVATION, trip.isReservation());
	}

	public static Trip getStoredTrip(Context mContext) {
		Trip item = null;
		// A positive id marks a stored trip; zero or a negative value is treated as no trip, and
		// null is returned.
		int id = PreferencesManager.readIntegerFromSharedPreferences(mContext, Constants.SP_TRIP_ID);

		if (id > 0) {

			item = new Trip();
			item.setId(id);
			item.setDestinationAddress(PreferencesManager.readStringFromSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_ADRESS));
			item.setDestinationTitle(PreferencesManager.readStringFromSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_TITLE));
			// parseDouble is not guarded, so a coordinate string that does not parse throws out of
			// this method. The method relies on saveTrip having written the coordinates together
			// with the id.
			item.setDestinationLatitude(Double.parseDouble(PreferencesManager.readStringFromSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_LATITUDE)));
			item.setDestinationLongitude(Double.parseDouble(PreferencesManager.readStringFromSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_LONGITUDE)));
			item.setPickupAddress(PreferencesManager.readStringFromSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_ADRESS));
			item.setPickupTitle(PreferencesManager.readStringFromSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_TITLE));
			item.setPickupLatitude(Double.parseDouble(PreferencesManager.readStringFromSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_LATITUDE)));
			item.setPickupLongitude(Double.parseDouble(PreferencesManager.readStringFromSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_LONGITUDE)));
			item.setTraverIn(PreferencesManager.readBooleanFromSharedPreferences(mContext, Constants.SP_TRIP_TRAVELER_IN));

			item.setPrePaid(PreferencesManager.readBooleanFromSharedPreferences(mContext, Constants.SP_TRIP_IS_PREPAID));
			item.setReservation(PreferencesManager.readBooleanFromSharedPreferences(mContext, Constants.SP_TRIP_IS_RESERVATION));
			item.setPrivateCar(PreferencesManager.readBooleanFromSharedPreferences(mContext, Constants.SP_TRIP_IS_PRIVATE));
		}

		return item;
	}

	public static void clearTrip (Context mContext) {
		// Removes the same thirteen keys that saveTrip writes, id included, so no field of an
		// earlier trip survives into the next saved one.
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_ID);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_ADRESS);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_TITLE);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_LATITUDE);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_DESTINATION_LONGITUDE);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_ADRESS);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_TITLE);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_LATITUDE);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_PICKUP_LONGITUDE);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_TRAVELER_IN);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_IS_PREPAID);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_IS_RESERVATION);
		PreferencesManager.removeFromSharedPreferences(mContext, Constants.SP_TRIP_IS_PRIVATE);
	}
	
	
	// The server sends the literal text "null" for missing values; a value never parsed is null
	private String check(String str){
		// For example "null" and null both give "", while "Gare" is returned unchanged.
		if (str == null || str.equals("null")) {return "";} else {return str;}
	}
	
	public static Trip parseTripShow(JSONObject json){
			
			if (json == null) return null;
			Trip item = null;
			try {
				// Read before the Trip is created, so a wrapper with no "trip" object returns
				// null; parseTrips then leaves that element out.
				JSONObject tripJson =  json.getJSONObject("trip");
				
				item = new Trip();
				item.setId(tripJson.getInt("tripId"));
				item.setPickupAddress(tripJson.getJSONObject("pickup").getString("address"));
				item.setPickupTitle(tripJson.getJSONObject("pickup").getString("title"));
				item.setPickupLatitude(tripJson.getJSONObject("pickup").getDouble("lat"));
				item.setPickupLongitude(tripJson.getJSONObject("pickup").getDouble("lng"));
				
				item.setDestinationAddress(tripJson.getJSONObject("destination").getString("address"));
				item.setDestinationTitle(tripJson.getJSONObject("destination").getString("title"));
				item.setDestinationLatitude(tripJson.getJSONObject("destination").getDouble("lat"));
				item.setDestinationLongitude(tripJson.getJSONObject("destination").getDouble("lng"));

				item.setPassengers(tripJson.getInt("passengers"));
				
				item.setPriceTotal(tripJson.getJSONObject("price").getDouble("total"));
				item.setPriceDriver(tripJson.getJSONObject("price").getDouble("driver"));
				item.setPriceITaxi(tripJson.getJSONObject("price").getDouble("itaxi"));
				
				// completed, date and time are read from the outer wrapper, not the nested trip.
				// reservation, privateCar and prePaid are not read here and stay false.
				item.setComplete(json.getBoolean("completed"));
				item.setDate(json.getString("date"));
				item.setTime(json.getString("time"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			return item;
		}
	
	
	/**
	 * A null array gives null and an empty array gives an empty list. An element that is not a
	 * JSON object, or that holds no trip object, is skipped, so the list can be shorter than the
	 * input. parseTripShow handles its own parse errors, so entries may be partly filled.
	 */
	public static ArrayList<Trip> parseTrips(JSONArray jsonArray){
		
		ArrayList<Trip> array = null;
		
		if (jsonArray == null) return null;
		else {
			
			array  = new ArrayList<Trip>();
			
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					// getJSONObject throws for an element that is not an object. The catch sits
					// inside the loop, so one bad element does not stop the remaining ones from
					// being parsed.
					Trip trip = Trip.parseTripShow(jsonArray.getJSONObject(i));
					if (trip != null)
						array.add(trip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return array;
	}
	
}

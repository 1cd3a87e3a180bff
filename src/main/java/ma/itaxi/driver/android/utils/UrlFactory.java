/*
 * Builds server endpoint URLs by joining one of two base addresses with an action path. The base
 * is chosen on every call from the SERVER_BACKEND_NEXT flag in UserData's preferences, so flipping
 * that flag redirects all later requests without a restart.
 */
package ma.itaxi.driver.android.utils;

import android.content.Context;

public class UrlFactory {
	// A JVM system property of the same name points a base at another server, such as a stand-in.
	public static final String URL_BASE_PROD = System.getProperty("URL_BASE_PROD", "http://www.cabservice.example/v2/api");
	public static final String URL_BASE_NEXT = System.getProperty("URL_BASE_NEXT", "http://www.cabservice.example:8080/v2/api");
	/**
	 * Action paths start with a slash and are appended as they are, so the bases must not end with
	 * one.
	 */
	public static final String ACTION_LOGIN = "/driver/login";
	public static final String ACTION_LOGIN_SN = "/driver/loginMAC";
	public static final String ACTION_AVAILABLE = "/driver/available";
	public static final String ACTION_UNAVAILABLE = "/driver/unavailable";
	public static final String ACTION_BUSY = "/driver/busy";
	public static final String ACTION_TAXI_TRIPS = "/driver/availableTrips";
	public static final String ACTION_TOURISM_TRIPS = "/driver/tourismTrips";
	public static final String ACTION_UPDATE_LOCATION = "/driver/locationUpdate";
	public static final String ACTION_MY_PROFILE = "/driver/profile";
	public static final String ACTION_TOKENS = "/driver/tokens";
	public static final String ACTION_TRIP_ROADPICKUP = "/driver/roadPickup";
	public static final String ACTION_TRAVELER_IN_CAR = "/driver/travelerInCar";
	public static final String ACTION_TRIP_FINISHED = "/driver/tripFinished";
	public static final String ACTION_DELAY_TRIP = "/driver/delayTrip";
	public static final String ACTION_ACCEPT_TRIP = "/driver/acceptTrip";
	public static final String ACTION_REFUSE_TRIP = "/driver/refuseTrip";
	public static final String ACTION_MY_TRIPS = "/driver/myTrips";
	public static final String ACTION_MY_REFILLS = "/driver/myRefills";
	public static final String ACTION_TRAVELER_NO_SHOW_CAR = "/driver/travelerNoShow";
	public static final String ACTION_PLACE_SEARCH = "/traveler/placesearch";

	/**
	 * Example: with the flag unset or false, generateUrl(ctx, ACTION_LOGIN) yields URL_BASE_PROD
	 * followed by "/driver/login". After UserData.logout clears the file, the flag reads false
	 * again and requests go back to the prod base.
	 */
	public static String generateUrl(Context context, String method) {
		UserData storage = UserData.data(context);
		if (storage.getBoolean(Constants.SERVER_BACKEND_NEXT)) {
			return URL_BASE_NEXT + method;
		} else {
			return URL_BASE_PROD + method;
		}
	}

}

/*
 * Holds app-wide values: pieces of Google web-service URLs, font assets and style codes,
 * shared-preference keys, broadcast and notification action strings, polling periods, status and
 * service codes, timeouts and a shared Random. Most members are static final.
 * LOCATION_ACCURACY_THRESHOLD and the two activity references are writable statics that other code
 * can change at run time.
 */
package ma.itaxi.driver.android.utils;

import java.util.Random;

import ma.itaxi.android.driver.MainActivity;
import ma.itaxi.android.driver.ServicesActivity;

public class Constants {

	// Google place API Key
	public static final String PLACES_API_KEY = "YOUR_PLACES_API_KEY";

	// Google API URLs
	public static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
	/**
	 * Request URLs are built as base + TYPE_* + OUT_JSON, e.g. PLACES_API_BASE + TYPE_AUTOCOMPLETE
	 * + OUT_JSON. The JVM system property DIRECTIONS_API_BASE points the directions at another server.
	 */
	public static final String DIRECTIONS_API_BASE = System.getProperty("DIRECTIONS_API_BASE", "https://maps.googleapis.com/maps/api/directions");
	/**
	 * Ends with latlng=, so the caller appends the coordinates straight after it.
	 */
	public static final String GEOCODE_API_BASE = "https://maps.googleapis.com/maps/api/geocode/json?sensor=true&latlng=";

	public static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	public static final String TYPE_DETAILS = "/details";
	public static final String TYPE_NEARBYSEARCH = "/nearbysearch";
	public static final String OUT_JSON = "/json";

	// fonts
	public static final int FONT_STYLE_LIGHT = 1;
	/**
	 * The style codes pair with the font files below by meaning only; nothing here maps one to the
	 * other.
	 */
	public static final int FONT_STYLE_REGULAR = 2;
	public static final int FONT_STYLE_BOLD = 3;
	public static final String FONT_NAME_LIGHT = "fonts/Roboto-Light.ttf";
	public static final String FONT_NAME_REGULAR = "fonts/Roboto-Regular.ttf";
	public static final String FONT_NAME_BOLD = "fonts/Roboto-Bold.ttf";

	// shared preferences
	public static final String SP_NAME = "ITAXI_DRIVER_";

	// user data shared preferences
	public static final String SP_USER_ID = SP_NAME + "SP_USER_ID";
	/**
	 * Each key is SP_NAME plus its own name, so SP_USER_PHONE is "ITAXI_DRIVER_SP_USER_PHONE",
	 * which keeps these keys apart from other stored entries.
	 */
	public static final String SP_USER_SESSION_TOKEN = SP_NAME + "SP_USER_SESSION_TOKEN";
	public static final String SP_USER_IS_TOURISM_DRIVER = SP_NAME + "SP_USER_IS_TOURISM_DRIVER";
	public static final String SP_USER_FIRST_NAME = SP_NAME + "SP_USER_FIRST_NAME";
	public static final String SP_USER_LAST_NAME = SP_NAME + "SP_USER_LAST_NAME";
	public static final String SP_USER_FIRST_NAME_AR = SP_NAME + "SP_USER_FIRST_NAME_AR";
	public static final String SP_USER_LAST_NAME_AR = SP_NAME + "SP_USER_LAST_NAME_AR";
	public static final String SP_USER_PHONE = SP_NAME + "SP_USER_PHONE";
	public static final String SP_USER_CAR_PLATE = SP_NAME + "SP_USER_CAR_PLATE";
	public static final String SP_USER_CAR_MODEL = SP_NAME + "SP_USER_CAR_MODEL";
	public static final String SP_USER_CAR_BRAND = SP_NAME + "SP_USER_CAR_BRAND";
	public static final String SP_USER_PICTURE = SP_NAME + "SP_USER_PICTURE";
	public static final String SP_USER_TAXI_NUMBER = SP_NAME + "SP_USER_TAXI_NUMBER";
	public static final String SP_USER_MARK = SP_NAME + "SP_USER_MARK";
	public static final String SP_USER_STATUS = SP_NAME + "SP_USER_STATUS";

	/**
	 * Trip keys follow the same prefix rule. Pickup and destination each get a title, address,
	 * latitude and longitude key.
	 */
	public static final String SP_TRIP_ID = SP_NAME + "SP_TRIP_ID";
	public static final String SP_TRIP_IS_RESERVATION = SP_NAME + "SP_TRIP_IS_RESERVATION";
	public static final String SP_TRIP_IS_PRIVATE = SP_NAME + "SP_TRIP_IS_PRIVATE";
	public static final String SP_TRIP_IS_PREPAID = SP_NAME + "SP_TRIP_IS_PREPAID";
	public static final String SP_TRIP_NAME = SP_NAME + "SP_TRIP_NAME";
	public static final String SP_TRIP_PHONE = SP_NAME + "SP_TRIP_PHONE";
	public static final String SP_TRIP_LADY = SP_NAME + "SP_TRIP_LADY";
	public static final String SP_TRIP_TRAVELER_IN = SP_NAME + "SP_TRIP_TRAVELER_IN";
	public static final String SP_TRIP_PICKUP_TITLE = SP_NAME + "SP_TRIP_PICKUP_TITLE";
	public static final String SP_TRIP_PICKUP_ADRESS = SP_NAME + "SP_TRIP_PICKUP_ADRESS";
	public static final String SP_TRIP_PICKUP_LATITUDE = SP_NAME + "SP_TRIP_PICKUP_LATITUDE";
	public static final String SP_TRIP_PICKUP_LONGITUDE = SP_NAME + "SP_TRIP_PICKUP_LONGITUDE";
	public static final String SP_TRIP_DESTINATION_TITLE = SP_NAME + "SP_TRIP_DESTINATION_TITLE";
	public static final String SP_TRIP_DESTINATION_ADRESS = SP_NAME + "SP_TRIP_DESTINATION_ADRESS";
	public static final String SP_TRIP_DESTINATION_LATITUDE = SP_NAME + "SP_TRIP_DESTINATION_LATITUDE";
	public static final String SP_TRIP_DESTINATION_LONGITUDE = SP_NAME + "SP_TRIP_DESTINATION_LONGITUDE";
	public static final String SP_TRIP_TOTAL_PRICE = SP_NAME + "SP_TRIP_TOTAL_PRICE";

	/**
	 * Keys for parameters and tokens, again prefixed with SP_NAME.
	 */
	public static final String SP_CGM_KEY = SP_NAME + "SP_CGM_KEY";
	public static final String SP_CGM_VERSION_KEY = SP_NAME + "SP_CGM_VERSION_KEY";
	public static final String SP_PARAMS_ON_CLIENT_IN_CAR = SP_NAME + "SP_PARAMS_ON_CLIENT_IN_CAR";
	public static final String SP_PARAMS_ON_AVAILABLE_BUDGET = SP_NAME + "SP_PARAMS_ON_AVAILABLE_BUDGET";
	public static final String SP_PARAMS_ON_UNAVAILABLE_BUDGET = SP_NAME + "SP_PARAMS_ON_UNAVAILABLE_BUDGET";
	public static final String SP_PARAMS_ON_TRIP_RESPONSE = SP_NAME + "SP_PARAMS_ON_TRIP_RESPONSE";
	public static final String SP_PARAMS_ON_TRIP_ACTION_DELAY = SP_NAME + "SP_PARAMS_ON_TRIP_ACTION_DELAY";
	public static final String SP_PARAMS_ON_PROGRESS = SP_NAME + "SP_PARAMS_ON_PROGRESS";
	public static final String SP_USER_TOKENS = SP_NAME + "SP_USER_TOKENS";
	public static final String SP_PARAMS_ON_MACHGHOUL = SP_NAME + "SP_PARAMS_ON_MACHGHOUL";
	public static final String SP_PARAMS_ON_FARIGH = SP_NAME + "SP_PARAMS_ON_FARIGH";
	public static final String SP_USER_BLOCKED = SP_NAME + "SP_USER_BLOCKED";

	/**
	 * Unlike the keys above, these strings have no SP_NAME prefix, and each value equals its own
	 * name.
	 */
	public static final String Threshold = "Threshold";

	public static final String START_CLICKED = "START_CLICKED";

	// Broadcast server status
	public static final String SERVER_BACKEND_NEXT = "SERVER_BACKEND_NEXT";

	// server status intents
	public static final String BROAD_CAST_ROAD = "BROAD_CAST_ROAD";
	public static final String BROAD_CAST_3G = "BROAD_CAST_3G";
	public static final String BROAD_CAST_OPS = "BROAD_CAST_OPS";
	public static final String BROAD_CAST_STATUS = "BROAD_CAST_STATUS";

	// activities
	public static MainActivity mainActivity = null;
	/**
	 * Public, not final and null until other code assigns them, so readers must check for null.
	 */
	public static ServicesActivity servicesActivity = null;

	// Gcm notifications
	public static final String GCM_SOLD_UPDATE = "SOLD_UPDATE";
	public static final String GCM_TRIP_CHANGE_PICKUP = "TRIP_CHANGE_PICKUP";
	public static final String GCM_TRIP_CANCEL = "TRIP_CANCEL";
	public static final String GCM_GO_BUSY = "GO_BUSY";
	public static final String GCM_GO_BUSY_10 = "GO_BUSY_10";
	public static final String GCM_GO_BUSY_2 = "GO_BUSY_2";
	public static final String GCM_GO_BUSY_5 = "GO_BUSY_5";
	public static final String GCM_RESTART_APP = "RESTART_APP";
	/**
	 * Unlike the other notification names, this value keeps the GCM_ prefix, so matching must use
	 * the constant rather than the name with GCM_ removed.
	 */
	public static final String GCM_TRIP_REASSIGNED = "GCM_TRIP_REASSIGNED";

	public static final String SHOW_METRE = "SHOW_METRE";
	/**
	 * Not final, so it can change at run time. MetreService accepts a fix only when its accuracy
	 * in metres is strictly below this value. Under BAD_GPS it forces accuracy to this value plus
	 * 100.
	 */
	public static int LOCATION_ACCURACY_THRESHOLD = 11;

	// init metre
	public static final String ISLASTLOCATION = "ISLASTLOCATION";

	/**
	 * Periods in seconds. Their suffixes match the SP_PARAMS_ON_* keys above.
	 */
	public static final int FREQUENCY_ON_AVAILABLE = 15 ; //seconds
	public static final int FREQUENCY_ON_UNAVAILABLE = 15 ; //seconds
	public static final int FREQUENCY_ON_TRIP_RESPONSE = 40 ; //seconds
	public static final int FREQUENCY_ON_FARIGH = 15 ; //seconds
	public static final int FREQUENCY_ON_MACHGHOUL = 15 ; //seconds
	public static final int FREQUENCY_ON_TRIP_ACTION_DELAY = 10 ; //seconds
	public static final int FREQUENCY_ON_PROGRESS = 5 ; //seconds

	
	/**
	 * These codes reuse 111, 222 and 333 from the STATUS_ group, so a bare int cannot tell a
	 * service from a status.
	 */
	public static final int SERVICE_KHIDMATI = 111;
	public static final int SERVICE_HISSABI = 222;
	public static final int SERVICE_RECHARGES = 333;

	public static final int MAX_WS_CALL_ATTEMPTS = 1;

	/**
	 * Both values are in milliseconds.
	 */
	public static final int SPLASH_DURATION = 1000;
	public static final int WS_TIME_OUT = 5000;

	public static final int STATUS_AVAILABLE = 111;
	public static final int STATUS_UNAVAILABLE = 222;
	public static final int STATUS_BUSY = 333;
	public static final int STATUS_CLIENT_A_BORD = 444;

	/**
	 * A single Random shared by all callers, created when the class loads.
	 */
	public static final Random random = new Random();
	/**
	 * In milliseconds.
	 */
	public static final int BACKOFF_MILLI_SECONDS = 2000;

	// Location updates minimum time (ms) and distance (m)
	private static final long MIN_TIME_BW_UPDATES = 5000;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 4;

}

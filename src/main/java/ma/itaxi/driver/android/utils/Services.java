/*
 * Every request goes out through post, and a null reply is the one sign of failure everywhere.
 * body builds each request. Readers such as trip, signedIn and the beans' parsers turn a reply
 * into objects. State-changing calls go through postKept, which reports only whether the server
 * answered. syncData later replays a queued Request through the same post.
 */
package ma.itaxi.driver.android.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ma.itaxi.android.driver.BuildConfig;
import ma.itaxi.driver.android.beans.Place;
import ma.itaxi.driver.android.beans.Recharge;
import ma.itaxi.driver.android.beans.Request;
import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.db.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's calls to its server. Each posts the driver's id and session token with its own values
 * to its UrlFactory action and reads the answer with the beans' parsers; none of them may run on
 * the main thread. A call that changes the driver's state on the server and gets no answer is kept
 * in DBHelper's requests table, the newest of each action only, until syncData sends it.
 */
public class Services {

	public static User signIn(Context context, String login, String password, String cgm_id) {
		// body gets no user, so id and sessionToken are left out; the build's version code goes
		// with the credentials.
		return signedIn(context, post(context, UrlFactory.ACTION_LOGIN, body(null, "login", login,
				"password", password, "regId", cgm_id, "version", BuildConfig.VERSION_CODE)));
	}

	/**
	 * Signs in with the push id alone: the server knows the device from an earlier credential
	 * sign-in.
	 */
	public static User signInMAC(Context context, String cgm_id) {
		return signedIn(context, post(context, UrlFactory.ACTION_LOGIN_SN, body(null, "regId", cgm_id,
				"version", BuildConfig.VERSION_CODE)));
	}

	/**
	 * A known driver who is not blocked is stored; unknown ones come back with id -1.
	 */
	private static User signedIn(Context context, JSONObject json) {
		User user = User.parseUser(json);
		// Only ids above zero count, so 0 and -1 are both treated as unknown. A blocked driver is
		// still returned to the caller but is not stored.
		if (user != null && user.getId() > 0 && !user.isBlocked())
			User.storeUser(context, user);
		return user;
	}

	/**
	 * Any status other than available or unavailable is sent as busy.
	 */
	public static boolean setStatus(Context context, User user, int status, String cgm_id) {
		// The raw status goes in the body too, so a busy action can carry any other status value.
		String action = status == Constants.STATUS_AVAILABLE ? UrlFactory.ACTION_AVAILABLE
				: status == Constants.STATUS_UNAVAILABLE ? UrlFactory.ACTION_UNAVAILABLE : UrlFactory.ACTION_BUSY;
		return postKept(context, action, body(user, "status", status, "regId", cgm_id));
	}

	/**
	 * The trip offered to the driver at this position, a trip the server assigns him (forced), or
	 * null.
	 */
	public static Trip availableTrips(Context context, User user, double latitude, double longitude) {
		return trip(post(context, UrlFactory.ACTION_TAXI_TRIPS, body(user, "lat", latitude, "lng",
				longitude)));
	}

	/**
	 * The server's answer as it is: ok with the traveller's firstName, lady and phone, or taken,
	 * expired and cancelled.
	 */
	public static JSONObject acceptTrip(Context context, User user, Trip trip) {
		// No answer here gives null and nothing is queued, unlike the postKept calls.
		return post(context, UrlFactory.ACTION_ACCEPT_TRIP, body(user, "tripId", trip.getId()));
	}

	public static boolean refuseTrip(Context context, User user, Trip trip) {
		return postKept(context, UrlFactory.ACTION_REFUSE_TRIP, body(user, "tripId", trip.getId()));
	}

	/**
	 * The driver is busy for delay minutes instead of taking the trip.
	 */
	public static boolean delayTrip(Context context, User user, Trip trip, int delay) {
		return postKept(context, UrlFactory.ACTION_DELAY_TRIP, body(user, "tripId", trip.getId(),
				"delay", delay));
	}

	/**
	 * Sends the position, with the meter's readings during a trip; answers a trip the server
	 * assigns the driver, or null.
	 */
	public static Trip updateLocation(Context context, User user, int status, double latitude,
			double longitude, int totalTime, int waitingTime, int distance, double price) {
		return trip(post(context, UrlFactory.ACTION_UPDATE_LOCATION, body(user, "status", status,
				"lat", latitude, "lng", longitude, "totalTime", totalTime, "waitingTime", waitingTime,
				"distance", distance, "price", price)));
	}

	/**
	 * A client taken up in the street: the server opens a trip from this position.
	 */
	public static Trip roadPickTrip(Context context, User user, double latitude, double longitude) {
		return trip(post(context, UrlFactory.ACTION_TRIP_ROADPICKUP, body(user, "lat", latitude,
				"lng", longitude)));
	}

	public static boolean travelerInCar(Context context, User user, Trip trip) {
		return postKept(context, UrlFactory.ACTION_TRAVELER_IN_CAR, body(user, "tripId", trip.getId()));
	}

	public static boolean travelerNoShowCar(Context context, User user, Trip trip) {
		return postKept(context, UrlFactory.ACTION_TRAVELER_NO_SHOW_CAR, body(user, "tripId",
				trip.getId()));
	}

	/**
	 * price is the one the driver entered; the meter's time in seconds, distance in meters and
	 * price go with it.
	 */
	public static boolean tripFinished(Context context, User user, Trip trip, float price,
			int totalTime, int waitingTime, int distance, double meterPrice) {
		return postKept(context, UrlFactory.ACTION_TRIP_FINISHED, body(user, "tripId", trip.getId(),
				"price", price, "totalTime", totalTime, "waitingTime", waitingTime, "distance", distance,
				"meterPrice", meterPrice));
	}

	/**
	 * Ten trips from the offset skip, newest first; null without an answer.
	 */
	public static ArrayList<Trip> myTrips(Context context, User user, int skip) {
		JSONObject json = post(context, UrlFactory.ACTION_MY_TRIPS, body(user, "skip", skip));
		return json == null ? null : Trip.parseTrips(json.optJSONArray("trips"));
	}

	public static ArrayList<Recharge> myRefills(Context context, User user, int skip) {
		JSONObject json = post(context, UrlFactory.ACTION_MY_REFILLS, body(user, "skip", skip));
		return json == null ? null : Recharge.parseRecharges(json.optJSONArray("recharges"));
	}

	/**
	 * The driver's mark, kept to be shown offline.
	 */
	public static String myProfile(Context context, User user) {
		JSONObject json = post(context, UrlFactory.ACTION_MY_PROFILE, body(user));
		// A missing reply or a missing mark key gives null and leaves the stored mark as it was.
		String mark = json == null ? null : json.optString("mark", null);
		if (mark != null)
			PreferencesManager.saveStringToSharedPreferences(context, Constants.SP_USER_MARK, mark);
		return mark;
	}

	/**
	 * Keeps the driver's balance, which the main screen shows.
	 */
	public static boolean tokens(Context context, User user) {
		JSONObject json = post(context, UrlFactory.ACTION_TOKENS, body(user));
		String tokens = json == null ? null : json.optString("tokens", null);
		if (tokens != null)
			PreferencesManager.saveStringToSharedPreferences(context, Constants.SP_USER_TOKENS, tokens);
		// The result says whether a balance was received and saved, not what it is.
		return tokens != null;
	}

	/**
	 * Places whose name holds input, nearest to location first.
	 */
	public static ArrayList<Place> getPlaces(Context context, String input, LatLng location) {
		// The stored driver is used in place of a passed one. If getStoredUser gives null, body
		// just leaves out id and token.
		JSONObject json = post(context, UrlFactory.ACTION_PLACE_SEARCH, body(User.getStoredUser(context),
				"input", input, "lat", location.latitude, "lng", location.longitude));
		return json == null ? null : Place.parsePlaces(json.optJSONArray("places"));
	}

	/**
	 * Sends a kept request again and forgets it once the server answers.
	 */
	public static boolean syncData(Context context, Request request) {
		try {
			// The kept body is parsed back into JSON and posted to the kept link, which postKept
			// filled with the action. A body that no longer parses returns false and stays queued.
			if (post(context, request.getLink(), new JSONObject(request.getBody())) == null)
				return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		// Deletion comes only after an answer, so a failed send leaves the row for the next sync.
		new DBHelper(context).deleteRequest(request.getId());
		return true;
	}

	private static JSONObject post(Context context, String action, JSONObject body) {
		return iTaxiAPI.GetJson(context, action, body, true);
	}

	/**
	 * Without an answer the request is kept, in place of an older one of the same action.
	 */
	private static boolean postKept(Context context, String action, JSONObject body) {
		if (post(context, action, body) != null)
			return true;
		DBHelper db = new DBHelper(context);
		// The action serves as the link, the lookup key and the third column, so at most one row
		// per action exists. For example, two failed setStatus calls leave only the second body
		// queued.
		if (db.getStatusRequest(action))
			db.updateRequest(action, body.toString(), action);
		else
			db.insertRequest(action, body.toString(), action);
		// False means the request was queued, not dropped.
		return false;
	}

	/**
	 * The driver's id and session token, when there is a driver, then the names and values given.
	 */
	private static JSONObject body(User user, Object... namesAndValues) {
		JSONObject body = new JSONObject();
		try {
			if (user != null) {
				body.put("id", user.getId());
				body.put("sessionToken", user.getSessionToken());
			}
			// Names and values alternate, so body(user, "a", 1, "b", 2) adds a=1 and b=2 after id
			// and sessionToken. Each name must be a String followed by its value, or the cast or
			// the index read fails.
			for (int i = 0; i < namesAndValues.length; i += 2)
				body.put((String) namesAndValues[i], namesAndValues[i + 1]);
		} catch (JSONException e) {
			// A refused put, such as a NaN double, is printed, and the body goes out without that
			// pair and every pair after it.
			e.printStackTrace();
		}
		return body;
	}

	private static Trip trip(JSONObject json) {
		// optJSONObject gives null for a missing or non-object trip, so no reply and no trip both
		// give null.
		JSONObject trip = json == null ? null : json.optJSONObject("trip");
		if (trip == null)
			return null;
		// forced defaults to false when absent, so the plain parser is used.
		return json.optBoolean("forced") ? Trip.parseForcedTrip(trip) : Trip.parseTrip(trip);
	}
}

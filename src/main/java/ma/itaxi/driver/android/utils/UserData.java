/*
 * Thin wrapper over the private ITAXI_DRIVER SharedPreferences file, giving typed getters and
 * setters with fixed defaults. data() returns a new wrapper on each call, and each wrapper opens
 * the file lazily on first access. Every put commits synchronously, and logout clears the whole
 * file.
 */
package ma.itaxi.driver.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
	public static final String PREFS_ITAXI_DRIVER = "ITAXI_DRIVER";
	private Context context;
	private SharedPreferences settings;

	public static UserData data(Context contextp) {
		return new UserData(contextp);
	}

	public UserData(Context context) {
		this.context = context;
	}

	/**
	 * Opens the file once per wrapper and keeps it in the field for later calls.
	 */
	private SharedPreferences getSettings() {
		if (settings == null)
			settings = context.getSharedPreferences(PREFS_ITAXI_DRIVER, Context.MODE_PRIVATE);
		return settings;
	}

	public void putBoolean(String key, boolean val) {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	public void putString(String key, String val) {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString(key, val);
		editor.commit();
	}

	public void putLong(String key, long val) {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putLong(key, val);
		editor.commit();
	}

	public void putInt(String key, int val) {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt(key, val);
		editor.commit();
	}

	public void putDouble(String key, double val) {
		SharedPreferences.Editor editor = getSettings().edit();
		// SharedPreferences has no double type, so the 64 IEEE bits are stored as a long. For
		// example, 1.0 is saved as 0x3FF0000000000000, and getDouble reverses this exactly.
		editor.putLong(key, Double.doubleToRawLongBits(val));
		editor.commit();
	}

	public boolean getBoolean(String key) {
		return getSettings().getBoolean(key, false);
	}

	public long getLong(String key) {
		return getSettings().getLong(key, 0);
	}

	public int getInt(String key) {
		return getSettings().getInt(key, 0);
	}

	public double getDouble(String key) {
		// A missing key reads as long 0, whose bits decode to 0.0.
		return Double.longBitsToDouble(getSettings().getLong(key, 0));
	}

	public String getString(String key) {
		// Unlike PreferencesManager, a missing string here reads as empty, not null.
		return getSettings().getString(key, "");
	}

	public void putJObj(String key, JSONObject jobj) {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString(key, jobj.toString());
		editor.commit();
	}

	public JSONObject getJObj(String key) {
		JSONObject jobj = null;
		try {
			// A missing key parses "{}" into an empty object; stored text that is not valid JSON
			// leaves the result null.
			jobj = new JSONObject(getSettings().getString(key, "{}"));
		} catch (JSONException e) {
		}
		return jobj;
	}

	public boolean isAuthenticated() {

		return false;
	}

	public void logout() {
		SharedPreferences.Editor editor = getSettings().edit();
		editor.clear();
		editor.commit();
	}

	@Override
	public boolean equals(Object other) {
		return false;
	}
}

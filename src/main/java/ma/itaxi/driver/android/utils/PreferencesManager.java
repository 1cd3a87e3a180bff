/*
 * Static helpers that read, write and remove typed values in one private SharedPreferences file
 * named by Constants.SP_NAME. Every method fetches the file through getInstance, which caches it
 * in a static field on first use. Each write commits synchronously before returning. A null
 * Context turns writes into no-ops and reads into their defaults.
 */
package ma.itaxi.driver.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
	private static SharedPreferences mSharedPreferences = null;

	/**
	 * After the first call, the Context argument is ignored and the cached preferences are
	 * returned.
	 */
	private static SharedPreferences getInstance(Context context) {
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(Constants.SP_NAME,
					Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}

	public static void saveStringToSharedPreferences(Context context,
			String key, String value) {
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				// commit writes synchronously; its boolean result is not checked.
				mSharedPreferences.edit().putString(key, value).commit();
			}
		}
	}

	public static String readStringFromSharedPreferences(Context context,
			String key) {
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				// A missing key and a null context both give null, so callers cannot tell them
				// apart.
				return mSharedPreferences.getString(key, null);
			}
		}
		return null;
	}

	public static void saveBooleanToSharedPreferences(Context context,
			String key, boolean value) {
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				mSharedPreferences.edit().putBoolean(key, value).commit();
			}
		}
	}

	public static boolean readBooleanFromSharedPreferences(Context context,
			String key) {
		// A missing key yields false, the same as a stored false.
		boolean bool = false;
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				bool = mSharedPreferences.getBoolean(key, false);
			}
		}
		return bool;
	}

	public static void saveFloatToSharedPreferences(Context context,
			String key, float value) {
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				mSharedPreferences.edit().putFloat(key, value).commit();
			}
		}
	}

	public static float readFloatFromSharedPreferences(Context context,
			String key) {
		float value = 0;
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				value = mSharedPreferences.getFloat(key, 0);
			}
		}
		return value;
	}

	public static void saveIntegerToSharedPreferences(Context context,
			String key, int value) {
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				mSharedPreferences.edit().putInt(key, value).commit();
			}
		}
	}

	public static int readIntegerFromSharedPreferences(Context context,
			String key) {
		// -1 marks a missing key or a null context; a stored -1 reads back identically.
		int value = -1;
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				value = mSharedPreferences.getInt(key, -1);
			}
		}
		return value;
	}

	public static void removeFromSharedPreferences(Context context, String key) {
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				mSharedPreferences.edit().remove(key).commit();
			}
		}
	}

	public static void removeAllSharedPreferences(Context context) {
		if (context != null) {
			SharedPreferences mSharedPreferences = getInstance(context);
			if (mSharedPreferences != null) {
				// Clears every key in this file, not only those written through this class.
				mSharedPreferences.edit().clear().commit();
			}
		}
	}

}

/*
 * Holds a driver's profile and moves it between three forms: a JSON object parsed by parseUser,
 * the app's shared preferences written by storeUser and read back by getStoredUser, and the
 * getters and setters in between. clearSession removes exactly the keys storeUser writes, so a
 * later getStoredUser finds no positive id and returns null. The token and upgradeNeeded fields
 * are never written to preferences, so a User rebuilt by getStoredUser has them at their defaults,
 * null and false.
 */
package ma.itaxi.driver.android.beans;

import android.content.Context;

import java.io.Serializable;

import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Utils;

import org.json.JSONObject;

/**
 * Mutable bean; every field keeps its Java default (null, 0 or false) until a parser, loader or
 * setter assigns it.
 */
public class User implements Serializable {

	/**
	 * An explicit version stops Java serialization from deriving one from the class shape, so
	 * adding a field does not by itself reject older serialized Users; the new field then reads as
	 * its default.
	 */
	private static final long serialVersionUID = 1L;

	private boolean isTourismDriver;

	private int id;

	private String firstName;

	private String lastName;

	private String firstNameArabic;

	private String lastNameArabic;

	private String phone;

	/**
	 * Not filled by parseUser or getStoredUser and not saved by storeUser; only setToken changes
	 * it.
	 */
	private String token;

	/**
	 * Comes from the JSON key "sessiontoken" and is persisted under SP_USER_SESSION_TOKEN.
	 */
	private String sessionToken;

	private boolean blocked;

	private String taxiNumber;

	private String carModel;

	private String carBrand;

	private String carPlate;

	private String picture;

	/**
	 * Kept as the raw string from the JSON "tokens" key; nothing here parses its contents.
	 */
	private String tokens;

	/**
	 * Set only from JSON; storeUser does not save it, so it is false on any User loaded from
	 * preferences.
	 */
	private boolean upgradeNeeded;

	public boolean isTourismDriver() {
		return isTourismDriver;
	}

	public void setIsTourismDriver(boolean isTourismDriver) {
		this.isTourismDriver = isTourismDriver;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getTokens() {
		return tokens;
	}

	public void setTokens(String tokens) {
		this.tokens = tokens;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public boolean isUpgradeNeeded() {
		return upgradeNeeded;
	}

	public void setUpgradeNeeded(boolean upgradeNeeded) {
		this.upgradeNeeded = upgradeNeeded;
	}

	public String getCarPlate() {
		return carPlate;
	}

	public void setCarPlate(String carPlate) {
		this.carPlate = carPlate;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getTaxiNumber() {
		return taxiNumber;
	}

	public void setTaxiNumber(String taxiNumber) {
		this.taxiNumber = taxiNumber;
	}

	public String getCarModel() {
		return carModel;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * Joins first and last name with one space, for example "A" and "B" give "A B"; a null part is
	 * rendered as the text "null".
	 */
	public String getFulName() {
		return getFirstName() + " " + getLastName();
	}

	/**
	 * Puts the Arabic last name before the Arabic first name, the reverse of getFulName, for
	 * example "A" and "B" give "B A".
	 */
	public String getFulNameArabic() {
		return getLastNameArabic() + " " + getFirstNameArabic();
	}

	public String getFirstNameArabic() {
		return firstNameArabic;
	}

	public void setFirstNameArabic(String firstNameArabic) {
		this.firstNameArabic = firstNameArabic;
	}

	public String getLastNameArabic() {
		return lastNameArabic;
	}

	public void setLastNameArabic(String lastNameArabic) {
		this.lastNameArabic = lastNameArabic;
	}

	/**
	 * Builds a User from a server JSON object, returning null only for a null argument; a parse
	 * failure still returns an object.
	 */
	public static User parseUser(JSONObject json) {
		if (json == null) {
			return null;
		}

		// Declared outside the try so the partly filled object survives when a later key fails.
		User item = null;

		try {
			item = new User();
			item.setId(json.getInt("id"));
			// Each of these fields takes the string only when Utils.check accepts it, otherwise an
			// empty string; getString throws when the key is absent, which jumps to the catch and
			// leaves every later field unset.
			item.setSessionToken(Utils.check(json.getString("sessiontoken")) ? json.getString("sessiontoken") : "");
			item.setPhone(Utils.check(json.getString("tel")) ? json.getString("tel") : "");
			item.setFirstName(Utils.check(json.getString("firstName")) ? json.getString("firstName") : "");
			item.setLastName(Utils.check(json.getString("lastName")) ? json.getString("lastName") : "");
			item.setFirstNameArabic(Utils.check(json.getString("arabicfn")) ? json.getString("arabicfn") : "");
			item.setLastNameArabic(Utils.check(json.getString("arabicln")) ? json.getString("arabicln") : "");
			// The value is fetched as a string for the check, then read again with getBoolean,
			// which accepts a JSON boolean or the strings "true" and "false".
			item.setBlocked(Utils.check(json.getString("blocked")) ? json.getBoolean("blocked") : false);
			item.setLastName(Utils.check(json.getString("lastName")) ? json.getString("lastName") : "");
			// From here getString and getBoolean are used without the check, so any of these keys
			// being absent aborts the remaining assignments.
			item.setTokens(json.getString("tokens"));
			item.setCarBrand(json.getString("carBrand"));
			// optString yields an empty string and optBoolean (below) yields false when the key is
			// absent, so these two never abort parsing.
			item.setCarModel(json.optString("carModel"));
			item.setPicture(json.getString("pictureUrl"));
			item.setTaxiNumber(json.getString("taxiNumber"));
			item.setCarPlate(json.getString("carPlate"));
			item.setUpgradeNeeded(json.getBoolean("upgradeNeeded"));
			item.setIsTourismDriver(json.optBoolean("isTourismDriver"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Writes fifteen fields to shared preferences, one key each; mUser must be non-null because
	 * every line dereferences it.
	 */
	public static void storeUser(Context mContext, User mUser) {
		// The id is written first, and getStoredUser relies on a positive value under this key to
		// decide whether a stored user exists.
		PreferencesManager.saveIntegerToSharedPreferences(mContext,
				Constants.SP_USER_ID, mUser.getId());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_TOKENS, mUser.getTokens());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_FIRST_NAME, mUser.getFirstName());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_LAST_NAME, mUser.getLastName());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_FIRST_NAME_AR,
				mUser.getFirstNameArabic());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_LAST_NAME_AR,
				mUser.getLastNameArabic());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_PHONE, mUser.getPhone());

		PreferencesManager.saveBooleanToSharedPreferences(mContext,
				Constants.SP_USER_BLOCKED, mUser.isBlocked());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_SESSION_TOKEN,
				mUser.getSessionToken());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_CAR_BRAND, mUser.getCarBrand());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_CAR_MODEL, mUser.getCarModel());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_CAR_PLATE, mUser.getCarPlate());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_PICTURE, mUser.getPicture());

		PreferencesManager.saveStringToSharedPreferences(mContext,
				Constants.SP_USER_TAXI_NUMBER, mUser.getTaxiNumber());

		PreferencesManager.saveBooleanToSharedPreferences(mContext,
				Constants.SP_USER_IS_TOURISM_DRIVER, mUser.isTourismDriver());
	}

	/**
	 * Removes the same fifteen keys storeUser writes; User objects already in memory are not
	 * affected.
	 */
	public static void clearSession(Context mContext) {
		// Once this key is gone, getStoredUser treats the session as absent, provided the read
		// then gives a non-positive id.
		PreferencesManager
				.removeFromSharedPreferences(mContext, Constants.SP_USER_ID);

		PreferencesManager
				.removeFromSharedPreferences(mContext, Constants.SP_USER_TOKENS);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_FIRST_NAME);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_LAST_NAME);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_FIRST_NAME_AR);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_LAST_NAME_AR);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_PHONE);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_BLOCKED);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_SESSION_TOKEN);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_CAR_BRAND);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_CAR_MODEL);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_CAR_PLATE);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_PICTURE);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_TAXI_NUMBER);

		PreferencesManager.removeFromSharedPreferences(mContext,
				Constants.SP_USER_IS_TOURISM_DRIVER);
	}

	/**
	 * Rebuilds a User from shared preferences, or returns null when no positive id is stored or
	 * any read throws.
	 */
	public static User getStoredUser(Context mContext) {
		User user = null;

		try {
			int userId = PreferencesManager.readIntegerFromSharedPreferences(
					mContext, Constants.SP_USER_ID);

			// A non-positive id means nothing is stored, for example after clearSession, so no
			// object is built.
			if (userId <= 0) {
				return null;
			}

			user = new User();

			// Reads the id key a second time rather than reusing userId; both reads target the
			// same key.
			user.setId(PreferencesManager.readIntegerFromSharedPreferences(
					mContext, Constants.SP_USER_ID));

			user.setLastName(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_LAST_NAME));

			user.setFirstName(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_FIRST_NAME));

			user.setLastNameArabic(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_LAST_NAME_AR));

			user.setFirstNameArabic(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_FIRST_NAME_AR));

			user.setPhone(PreferencesManager.readStringFromSharedPreferences(
					mContext, Constants.SP_USER_PHONE));

			user.setSessionToken(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_SESSION_TOKEN));

			user.setBlocked(PreferencesManager
					.readBooleanFromSharedPreferences(mContext,
							Constants.SP_USER_BLOCKED));

			user.setCarBrand(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_CAR_BRAND));

			user.setCarModel(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_CAR_MODEL));

			user.setCarPlate(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_CAR_PLATE));

			user.setPicture(PreferencesManager.readStringFromSharedPreferences(
					mContext, Constants.SP_USER_PICTURE));

			user.setTaxiNumber(PreferencesManager
					.readStringFromSharedPreferences(mContext,
							Constants.SP_USER_TAXI_NUMBER));

			// Every field storeUser writes is restored here; token and upgradeNeeded stay at null
			// and false.
			user.setTokens(PreferencesManager.readStringFromSharedPreferences(
					mContext, Constants.SP_USER_TOKENS));

			user.setIsTourismDriver(PreferencesManager
					.readBooleanFromSharedPreferences(mContext,
							Constants.SP_USER_IS_TOURISM_DRIVER));
		} catch (Exception e) {
			// Unlike parseUser, a failure here discards the partial object and yields null.
			e.printStackTrace();
			user = null;
		}

		return user;
	}

	/**
	 * Lists every field except upgradeNeeded.
	 */
	@Override
	public String toString() {
		return "User [id=" + id + ", isTourismDriver=" + isTourismDriver
				+ ", firstName=" + firstName + ", lastName=" + lastName
				+ ", firstNameArabic=" + firstNameArabic + ", lastNameArabic="
				+ lastNameArabic + ", phone=" + phone + ", token=" + token
				+ ", sessionToken=" + sessionToken + ", blocked=" + blocked
				+ ", taxiNumber=" + taxiNumber + ", carModel=" + carModel
				+ ", carBrand=" + carBrand + ", carPlate=" + carPlate
				+ ", picture=" + picture + ", tokens=" + tokens + "]";
	}
}

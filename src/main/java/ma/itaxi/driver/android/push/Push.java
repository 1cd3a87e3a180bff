/*
 * Handles GCM registration for the device. start clears the stored registration id, then on a
 * background task registers with the given sender id, saves the returned id in preferences and
 * sets a static flag. isRegistered reports that flag and end resets it. Other helpers read the
 * stored id, the app version code, and whether Play Services is available.
 */
package ma.itaxi.driver.android.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Utils;

public class Push {

    /**
     * A static flag shared by all callers; it is written from the background task and read through
     * isRegistered.
     */
    private static boolean registered;

    public static void end() {
        registered = false;
    }

    public static void start(final Context mContext, final String senderId) {

        registered = false;

        // The stored id is cleared first, so the read below finds it empty and a new registration
        // is requested whenever the device is online.
        storeRegistrationId(mContext, "");

        String registrationId = getRegistrationId(mContext);
        registrationId = registrationId != null ? registrationId : "";

        if (registrationId.equals("") && Utils.isOnline(mContext)) {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {

                    Log.e("start GCM");
                    String regid;
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                        // register is a blocking network call, which is why it runs in
                        // doInBackground.
                        regid = gcm.register(senderId);

                        storeRegistrationId(mContext, regid);
                        registered = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When registration fails the flag stays false and nothing is saved, so
                        // the stored id is left empty from the earlier clear.
                        registered = false;
                        regid = null;
                    }
                    return regid;
                }

                @Override
                protected void onPostExecute(String msg) {
                    // Only whether an id came back is logged, not the id itself.
                    Log.e("Device registered, registration ID received = " + (msg != null));
                }
            }.execute();
        }
    }

    public static boolean isRegistered() {
        return registered;
    }

    public static String getRegistrationId(Context context) {
        String registrationId = PreferencesManager.readStringFromSharedPreferences(context, Constants.SP_CGM_KEY);
        // An empty stored id is logged and returned as an empty string; null is passed back
        // unchanged, and start turns it into an empty string.
        if (registrationId != null && registrationId.equals("")) {
            Log.e("Registration not found.");
            return "";
        }

        return registrationId;
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is turned into an unchecked exception, so callers do not need to
            // catch it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean checkPlayServices(Activity mContext) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        boolean isCompatible = true;
        // Any result other than SUCCESS makes this return false; only errors the user cannot
        // resolve are logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            isCompatible = false;
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.w("GCM : This device is not supported.");
            }
        }
        return isCompatible;
    }

    private static void storeRegistrationId(Context context, String regId) {
        PreferencesManager.saveStringToSharedPreferences(context, Constants.SP_CGM_KEY, regId);
    }
}

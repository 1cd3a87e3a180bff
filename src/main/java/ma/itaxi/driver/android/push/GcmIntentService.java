/*
 * Handles push messages handed over by a wakeful broadcast receiver. For data messages it reads
 * the action extra. Cancel, pickup change and reassignment take effect only when the tripId
 * matches the stored trip: the trip is updated or cleared, then the change is announced on the
 * local road broadcast. A balance update calls the tokens service in the background, and restart
 * and go-busy are forwarded on the ops broadcast. The finally block releases the wake lock on
 * every path, including when parsing throws.
 */
package ma.itaxi.driver.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.Services;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // GCM sorts each delivery as a send error, a deleted notice or a real message, and only
        // real messages are acted on below.
        String messageType = gcm.getMessageType(intent);

        try {
            if (!extras.isEmpty()) {

                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    // ignored
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // ignored
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    Log.w(extras.toString());
                    // A missing action becomes an empty string, so the equals checks below cannot
                    // fail on null.
                    String action = extras.getString("action", "");
                    Log.w("action : " + action);

                    if (action.equals(Constants.GCM_TRIP_CANCEL)) {
                        String tripId = extras.getString("tripId");
                        Trip trip = Trip.getStoredTrip(this);
                        // The stored trip id is turned into a string so it can be compared with
                        // the string extra, so a push about any other trip is ignored.
                        if (trip != null && tripId.equals(trip.getId() + "")) {
                            Trip.clearTrip(this);
                            Intent mIntent = new Intent(Constants.BROAD_CAST_ROAD);
                            mIntent.putExtra("cancel", true);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                        }
                    } else if (action.equals(Constants.GCM_TRIP_CHANGE_PICKUP)) {
                        String tripId = extras.getString("tripId");
                        Trip trip = Trip.getStoredTrip(this);
                        if (trip != null && tripId.equals(trip.getId() + "")) {
                            // The lat and lng extras are parsed from strings, so a value that is
                            // not a number throws before the trip is saved.
                            trip.setPickupLatitude(Double.parseDouble(extras.getString("lat")));
                            trip.setPickupLongitude(Double.parseDouble(extras.getString("lng")));

                            // The trip is saved before the broadcast, so a receiver that reloads
                            // the stored trip already sees the new pickup.
                            Trip.saveTrip(this, trip);
                            Intent mIntent = new Intent(Constants.BROAD_CAST_ROAD);
                            mIntent.putExtra("modify", true);
                            mIntent.putExtra("lat", Double.parseDouble(extras.getString("lat")));
                            mIntent.putExtra("lng", Double.parseDouble(extras.getString("lng")));
                            LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                        }
                    } else if (action.equals(Constants.GCM_TRIP_REASSIGNED)) {
                        String tripId = extras.getString("tripId");
                        Trip trip = Trip.getStoredTrip(this);
                        if (trip != null && tripId.equals(trip.getId() + "")) {
                            // The stored trip is cleared before the broadcast, just as in the
                            // cancel branch, so receivers find no active trip.
                            Trip.clearTrip(this);
                            Intent mIntent = new Intent(Constants.BROAD_CAST_ROAD);
                            mIntent.putExtra("reassigned", true);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                        }
                    } else if (action.equals(Constants.GCM_SOLD_UPDATE)) {
                        Log.e("SOLD_UPDATE");
                        // The network call cannot run on this path, so it goes to an AsyncTask.
                        tokensTask(this);
                    }else if (action.equals(Constants.GCM_RESTART_APP)) {
                        Log.e("RESTART_APP");
                        Intent mIntent = new Intent(Constants.BROAD_CAST_OPS);
                        mIntent.putExtra("ops_action", Constants.GCM_RESTART_APP);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                    }else if (action.startsWith(Constants.GCM_GO_BUSY)) {

                        // The delay is the suffix after the last underscore, e.g. GO_BUSY_30
                        int delay = Integer.parseInt(action.substring(action.lastIndexOf("_") + 1));

                        Log.e("GO_BUSY");
                        Intent mIntent = new Intent(Constants.BROAD_CAST_OPS);
                        mIntent.putExtra("ops_action", Constants.GCM_GO_BUSY);
                        mIntent.putExtra("delay",delay);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                    }

                }
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver, whatever happened.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Runs the tokens call for the stored user off the main thread, and returns false without a
     * network call when no user is stored.
     */
    private void tokensTask(final Context context) {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                User user = User.getStoredUser(context);
                if (user != null) {
                    return Services.tokens(context, user);
                }

                return false;
            }
        }.execute();
    }

}

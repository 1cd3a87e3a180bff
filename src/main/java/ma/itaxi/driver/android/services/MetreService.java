/*
 * Runs a trip meter as a started service, turning fused location fixes into total seconds, metres
 * travelled and waiting seconds that it broadcasts. onStartCommand builds and connects a
 * GoogleApiClient, onConnected requests updates, and onLocationChanged keeps the newest fix in
 * location, writes it to the database and stamps lastGoodLocationTimeStamp when it is accurate. A
 * Timer started in onCreate wakes every METRE_UPDATE_FREQUENCY ms to promote the newest accurate
 * fix, add distance and waiting time, or handle a blackout. A Handler broadcasts the state on the
 * same period. stopInBlackout forces a final fix and a broadcast flagged as last, and onDestroy
 * stops both loops.
 */
package ma.itaxi.driver.android.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ma.itaxi.android.driver.TaxiMeter;
import ma.itaxi.driver.android.beans.LocationDriver;
import ma.itaxi.driver.android.db.DBHelper;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.UserData;

public class MetreService extends Service implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    public static final String BROADCAST_ACTION = "ma.itaxi.driver";
    /**
     * The fused provider may deliver a fix every 500 ms after a 1 m move, so several fixes usually
     * arrive between meter ticks and each tick sees only the newest one in location.
     */
    private static int UPDATE_INTERVAL = 500; // milliseconds
    private static int FASTEST_INTERVAL = 500; // milliseconds
    private static int DISPLACEMENT = 1; // 1 meter

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private Timer timer = null;
    private Context mContext;
    private TaxiMeter taxiMeter;
    private int totalTime;
    private int waitingTime;
    private int distance;
    private float accuracy;
    private long newTimeStop = 0;
    private float mSpeed = 0;
    private long startTime = 0;
    private long previousTimeStop = 0;
    private Location currentLocation = null;
    private Location previousLocation = null;
    private String mprovider = "";
    private String mDistanceOnRoad = "";
    /**
     * Period in ms of both the Timer tick in startThread and the broadcast loop, so waiting time
     * grows in steps of about 4 s.
     */
    private static int METRE_UPDATE_FREQUENCY = 4000;

    /**
     * Wall-clock ms of the last fix whose accuracy was under the threshold; startThread,
     * onLocationChanged and handleBlackOut set it, while isMoving and the blackout check read its
     * age.
     */
    private long lastGoodLocationTimeStamp;
    /**
     * Newest raw fix, written by onLocationChanged and read by each timer tick and by
     * stopInBlackout; it may be inaccurate, unlike currentLocation, which the tick fills only with
     * accurate fixes.
     */
    private Location location;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // reset zeroes startTime, so it must run before startTime is set; in the other order
        // totalTime would count from the epoch.
        reset();
        startTime = System.currentTimeMillis() / 1000;
        // The first tick runs at once, before any client exists, so it only logs that the location
        // is null.
        startThread();
        // get taxi meter instance
        taxiMeter = TaxiMeter.getInstance(mContext);
        // set meter service
        taxiMeter.setMeterService(this);
    }

    /**
     * A Handler made without a Looper binds to the thread that builds the service, the main
     * thread, so broadcastMeterStatus runs there.
     */
    private final Handler handler = new Handler();
    // periodically send data to the meter
    private Runnable broadcastMeterStatus = new Runnable() {

        @Override
        public void run() {
            sendBroadCast(false);
            // Re-posting itself keeps the loop going until onStartCommand or onDestroy removes it.
            handler.postDelayed(this, METRE_UPDATE_FREQUENCY);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command keeps the client already built, which onDestroy disconnects.
        if (mGoogleApiClient == null)
            initLocation();
        // The client stays null when Play services is unavailable; the timers still run but
        // location stays null, so distance and waiting time stay at 0.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        // Removing first makes a repeated start command restart the loop instead of running two
        // broadcast loops side by side.
        handler.removeCallbacks(broadcastMeterStatus);
        // starting the update procedure
        handler.postDelayed(broadcastMeterStatus, METRE_UPDATE_FREQUENCY);
        // If the system kills the service, it is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Replaced by a new DBHelper on every fix in insertLocationInDB.
     */
    private DBHelper db;

    /**
     * Packs the current counters into an intent with action BROADCAST_ACTION. The broadcast loop
     * passes false and stopInBlackout passes true. isMoving is evaluated at send time, not taken
     * from the last tick.
     */
    public void sendBroadCast(boolean isLastLocation) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("waitingTime", waitingTime);
        intent.putExtra("totalTime", totalTime);
        intent.putExtra("distance", distance);
        intent.putExtra("isMoving", isMoving());
        intent.putExtra("accuracy", accuracy);
        intent.putExtra("mSpeed", mSpeed);
        intent.putExtra("mprovider", mprovider);
        intent.putExtra("mDistanceOnRoad", mDistanceOnRoad);
        if (isLastLocation) intent.putExtra(Constants.ISLASTLOCATION, true);
        else intent.putExtra(Constants.ISLASTLOCATION, false);
        sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Zeroes counters, fixes and display fields, but leaves location, lastGoodLocationTimeStamp,
     * the Timer and the client as they are.
     */
    public void reset() {
        this.currentLocation = null;
        this.previousLocation = null;
        this.waitingTime = 0;
        this.totalTime = 0;
        this.distance = 0;
        this.accuracy = 0;
        this.newTimeStop = 0;
        this.previousTimeStop = 0;
        this.mSpeed = 0;
        this.startTime = 0;
        mprovider = "";
        mDistanceOnRoad = "";
    }

    /**
     * Adds the seconds between consecutive stationary ticks. Example: ticks at 1000.9 s and 1004.9
     * s while not moving add 1004 − 1000 = 4, since each timestamp is truncated to whole seconds
     * first. The first stationary tick after motion only records newTimeStop, because
     * previousTimeStop is then 0, so each stop starts counting one tick late.
     */
    public void updateWaitingTime() {
        if (!isMoving()) {
            this.previousTimeStop = this.newTimeStop;
            this.newTimeStop = System.currentTimeMillis();
            if (previousTimeStop > 0) {
                this.waitingTime += (TimeUnit.MILLISECONDS.toSeconds(this.newTimeStop) - TimeUnit.MILLISECONDS.toSeconds(this.previousTimeStop));
            }
        } else {
            // Clearing the marker on movement makes the next stop start fresh instead of counting
            // the time spent driving.
            this.newTimeStop = 0;
        }
    }


    public void updateDistance() {
        // Steps of 9 m or less are dropped as jitter. The += narrows the float sum back to int, so
        // 100 m plus a 12.7 m step gives 112.
        if (previousLocation != null && currentLocation != null && previousLocation.distanceTo(currentLocation) > 9) {
            distance += previousLocation.distanceTo(currentLocation);
        }
    }

    public Boolean isMoving() {
        // Moving means the two latest accepted fixes are over 9 m apart and a good fix came within
        // the last 20 s. If no new accurate fix arrived, the tick stores the same object in both
        // fields, the gap is 0 and the meter counts waiting.
        return currentLocation != null && previousLocation != null && previousLocation.distanceTo(currentLocation) > 9 && getTimeToLastGoodLocation() < 20 ? true : false;
    }

    // insert location to db
    private void insertLocationInDB(Location location) {
        // These display fields follow every fix, including fixes too inaccurate for the meter.
        accuracy = location.getAccuracy();
        mSpeed = location.getSpeed();
        mprovider = location.getProvider();
        this.db = new DBHelper(mContext);
        LocationDriver loc = new LocationDriver();
        loc.setLOCATION_LAT(location.getLatitude());
        loc.setLOCATION_LNG(location.getLongitude());
        loc.setLOCATION_ACCURACY(location.getAccuracy());
        loc.setLOCATION_PROVIDER(location.getProvider());
        this.db.insertLocation(loc);
    }

    /**
     * Resetting the timestamp first gives a fresh 30 s before a blackout can be declared. With a
     * period, schedule runs the task with fixed delay on the Timer's own thread.
     */
    public void startThread() {
        lastGoodLocationTimeStamp = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {

                // The main thread's stopInBlackout moves the same fixes and distance.
                synchronized (MetreService.this) {
                    totalTime = (int) (System.currentTimeMillis() / 1000 - startTime);
                    if (location == null) {
                        Log.e("Current location is null");
                    } else {

                        // simulate a bad accuracy when the BAD_GPS flag is set
                        if (UserData.data(mContext).getBoolean("BAD_GPS"))
                            location.setAccuracy(Constants.LOCATION_ACCURACY_THRESHOLD + 100);
                        // The blackout check comes first, so during a blackout this branch never
                        // promotes the newest fix; only handleBlackOut may use it.
                        if (isLocationBlackOut()) {
                            Log.d("Detected a location Blackout");
                            handleBlackOut();
                        } else if (location.getAccuracy() < Constants.LOCATION_ACCURACY_THRESHOLD) {
                            previousLocation = currentLocation;
                            currentLocation = location;
                            updateDistance();
                        }

                        // Runs on every tick that has a fix. In a blackout isMoving is false,
                        // because no good fix came for over 20 s, so waiting time keeps growing.
                        updateWaitingTime();

                        Log.d(txtStatus());
                    }
                }
            }
        }, 0, METRE_UPDATE_FREQUENCY);
    }

    public String txtStatus() {
        return "Duration: " + totalTime + "s, " +
                "Distance: " + distance + "m, " +
                "Waiting time: " + waitingTime + "s, " +
                "isMoving: " + isMoving() + ", " +
                "last good location age: " + getTimeToLastGoodLocation() + "s";
    }

    /**
     * Whole seconds are compared, so an age of 30.9 s is not a blackout but 31 s is. Between 20
     * and 30 s isMoving is already false, yet no blackout is reported.
     */
    public boolean isLocationBlackOut() {
        Log.d("Time from last good locations is: " + getTimeToLastGoodLocation() + "s");

        boolean isBlackOut=false;
        if (getTimeToLastGoodLocation() > 30) isBlackOut = true;

        return isBlackOut;
    }

    private long getTimeToLastGoodLocation() {
        // Integer division truncates, so 20999 ms gives 20.
        long timeFromLastGoodLocation = (System.currentTimeMillis() - lastGoodLocationTimeStamp) / 1000;
        return timeFromLastGoodLocation;
    }

    /**
     * Acts only while no distance has been counted. The stored pickup coordinates become
     * previousLocation and the newest fix, whatever its accuracy, becomes currentLocation, so a
     * jump of over 9 m from the pickup is added. Resetting the timestamp keeps this from repeating
     * for another 30 s.
     */
    private void handleBlackOut() {
        if (distance == 0) {
            Log.d("Handling location blackout at beginning: using pickup location");
            // If BO at beginning, set pickup as location
            if (UserData.data(mContext).getDouble("currentTripPickupLat") == 0 || UserData.data(mContext).getDouble("currentTripPickupLng") == 0) {
                // The log is the only effect; the code goes on with the stored values.
                Log.e("The pickup location for the trip is incorrect");
            }
            Location pickupLocation = new Location("PICKUP_LOCATION");
            pickupLocation.setLatitude(UserData.data(mContext).getDouble("currentTripPickupLat"));
            pickupLocation.setLongitude(UserData.data(mContext).getDouble("currentTripPickupLng"));
            previousLocation = pickupLocation;
            currentLocation = location;
            updateDistance();
            // reset good location timestamp
            lastGoodLocationTimeStamp = System.currentTimeMillis();
        } else {
            // Without a timestamp reset, every following tick reports the blackout again until an
            // accurate fix arrives.
            Log.d("Handling location blackout in middle: just ignore (do nothing)");
            // just ignore
        }

    }

    /**
     * Synchronized on this service, the same lock the timer tick holds, so this final promotion
     * cannot interleave with a tick. The newest fix is used regardless of accuracy; if it is null,
     * updateDistance adds nothing.
     */
    public synchronized void stopInBlackout() {
        Log.d( "Stopping meter in blackout mode. Forcing last location." );
        previousLocation = currentLocation;
        currentLocation = location;
        updateDistance();
        sendBroadCast(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate always sets timer, so cancelling here stops further ticks.
        timer.cancel();
        handler.removeCallbacks(broadcastMeterStatus);
        // Updates are removed only while connected; reset then clears the counters.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
        reset();

    }

    /**
     * Starting the location updates
     */
    protected void startLocationUpdates() {
        // Called from onConnected. This service is the listener, so fixes arrive in
        // onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
    }

    private void initLocation() {
        Log.d( "checkPlayServices " + checkPlayServices() );
        // Both the client and the request must exist before connect, because onConnected passes
        // mLocationRequest to the update request.
        if (checkPlayServices()) {
            buildGoogleApiClient();
            createLocationRequest();
        }
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS; any other code makes initLocation skip building the
        // client.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && mContext instanceof Activity) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) mContext,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Creating location request object
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    @Override
    public void onLocationChanged(Location location) {
        // BAD_GPS raises accuracy to the threshold plus 100 (111 with the default 11), so the fix
        // never refreshes lastGoodLocationTimeStamp and a blackout follows after 30 s.
        if (UserData.data(mContext).getBoolean("BAD_GPS"))
            location.setAccuracy(Constants.LOCATION_ACCURACY_THRESHOLD + 100);
        Log.d("Received new location with accuracy: " + String.format("%.2f", location.getAccuracy()) + "m");
        if (location.getAccuracy() < Constants.LOCATION_ACCURACY_THRESHOLD)
            lastGoodLocationTimeStamp = System.currentTimeMillis();
        // Stored even when inaccurate; the timer tick decides whether to use it.
        this.location = location;
        insertLocationInDB(location);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads to onConnected, which requests updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged, with no retry here; a later onStartCommand calls connect again.
        Log.w("Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }
}

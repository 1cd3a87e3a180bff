/*
 * Runs a driver's main screen: a map that follows the device through fused location updates, a
 * status selector, a place search and a sliding menu. One Runnable posted on a Handler checks the
 * current status on each tick and either asks the server for an assigned trip or reports the
 * driver's position. Any trip in a reply stops the polling and hands control to a pending or
 * progress screen. The latitude and longitude fields written by onLocationChanged are shared by
 * every server task and by the map camera. Status lives both in the STATUS field and in shared
 * preferences, so it survives restarts and is restored once the map is ready, while local
 * broadcasts can force the available status, report connectivity or restart the app.
 */
package ma.itaxi.android.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

import ma.itaxi.driver.android.adapter.PlaceAdapter;
import ma.itaxi.driver.android.beans.Place;
import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.push.Push;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.ImagesManager;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.UserData;
import ma.itaxi.driver.android.utils.Utils;
import ma.itaxi.driver.android.views.MyEditText;
import ma.itaxi.driver.android.views.MyTextView;

import org.json.JSONObject;

/**
 * Acts as the single listener for view clicks, list clicks, Google API connection callbacks and
 * location updates, so each of those registrations passes this activity; the sliding menu comes
 * from the SlidingFragmentActivity base.
 */
public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Main-thread Handler shared by the poller and by the trip, logout and destroy paths, which
     * drop every pending post on it with removeCallbacksAndMessages(null).
     */
    final Handler handler = new Handler();
    // Polls the server every 5 seconds according to the current status
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself after this block even when stop is true, so stop only
            // suppresses the server calls; the chain ends only when a caller removes the pending
            // post from handler.
            if (!stop)
                switch (STATUS) {
                    case Constants.STATUS_AVAILABLE:
                        // On Honeycomb and later, executeOnExecutor with THREAD_POOL_EXECUTOR lets
                        // this poll run alongside the status, road-pickup and search tasks instead
                        // of queueing behind them on the default serial executor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            new AvailableTripsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            new AvailableTripsTask().execute();
                        break;
                    case Constants.STATUS_BUSY:
                        // While busy, each tick reports STATUS and the coordinates; a trip in the
                        // reply opens the progress screen through UpdateLocationTask.
                        new UpdateLocationTask().execute();
                        break;
                    default:
                        break;
                }
            handler.postDelayed(runnable, 5000);
        }
    };
    /**
     * Request code handed to the Play services error dialog built in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * Static handle to the current instance, set first thing in onCreate and cleared in onDestroy
     * only while it still refers to this instance.
     */
    public static Activity main;
    private Dialog mDialog;
    /**
     * Current driver status, one of the Constants.STATUS_ values; it holds the int field default
     * until setupStatus runs from onMapReady, and it selects both the poller's branch and the
     * preference initFrequency reads.
     */
    private int STATUS;
    /**
     * Set by every path that leaves for a trip, logs out or destroys the screen; cleared only in
     * onResume when no stored trip is recovered.
     */
    private boolean stop;
    /**
     * Delay in ms before the first poll after onResume, recomputed by initFrequency on every
     * status change.
     */
    private int frequency;
    /**
     * Last fix from onLocationChanged; both stay 0.0 until the first update arrives, so getLatLng
     * and the server tasks see (0, 0) before that.
     */
    private double latitude;
    private double longitude;
    private GoogleMap googleMap;
    /**
     * The single marker for the driver's own position; drawMyMarker removes it before adding a
     * replacement, so at most one is on the map at a time.
     */
    private Marker myMarker;
    private LinearLayout linear_busy;
    private ListView list;
    private LinearLayout linear_client_a_bord;
    private LinearLayout lytProfil;
    private RelativeLayout relative_bottom;
    private RelativeLayout relative_metre;
    private ImageView img_menu;
    private ImageView imgProfil;
    private MyTextView name_arabic;
    private MyTextView name_latin;
    private MyTextView plate;
    private LinearLayout lytDetails;
    private MyEditText editSearch;
    private ImageView imgLogo;
    private SlidingMenu mSlidingMenu;
    private MyTextView txt_menu_hissabi;
    private MyTextView txt_menu_khidmati;
    private MyTextView txt_menu_recharges;
    private MyTextView txtMenuName;
    private MyTextView txtMenuNameArabic;
    private MyTextView txtMenuSolde;
    private MyTextView txtMenuNumber;
    private RelativeLayout header;
    private LinearLayout lytMain;
    private ImageView imgSatelite;
    private LinearLayout lytSearch;
    private ImageView imgSearch;
    /**
     * True while the search list is shown; while set, location updates stop redrawing the own
     * marker and re-zooming, so the camera stays on a picked place.
     */
    private boolean search;
    private ImageView imgDriver;

    private MyTextView txt_client_a_bord, txt_available_budget, txtAvailable, txtNotAvailable;

    private MyTextView txtBusy;
    private TextView txt_savailable;
    private TextView txtsAvailable;
    private TextView txtsBusy;
    private TextView txt_sclient_a_bord;
    private Switch switcherMode;
    private Switch switcherMetre;
    private Switch switchBadGPS;

    // Location updates intervals in ms
    private static int UPDATE_INTERVAL = 500; // 500 ms
    private static int FASTEST_INTERVAL = 500; // 500 ms
    /**
     * Minimum movement in metres between delivered updates; with both intervals at 500 ms, updates
     * can arrive twice a second whenever the device moves at least one metre.
     */
    private static int DISPLACEMENT = 1; // 1 meters

    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    /**
     * Built once in createLocationRequest and reused by every startLocationUpdates call, including
     * those after a reconnect.
     */
    private LocationRequest mLocationRequest;


    /**
     * Latest Location object from onLocationChanged, returned by getCurrentLocation; null until
     * the first update.
     */
    Location location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any view work; onDestroy clears it only while it still points at this
        // instance.
        main = this;

        // Any value of the forcedOrientation resource other than portrait or landscape, compared
        // case-insensitively, leaves the orientation to the system.
        if (getResources().getString(R.string.forcedOrientation).equalsIgnoreCase("portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getResources().getString(R.string.forcedOrientation).equalsIgnoreCase("landscape"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);

        // Order matters: initLocation builds the API client before onStart connects it, init must
        // precede initMenu because the meter switch listener shows or hides relative_metre which
        // init looks up, and initInformations needs views from both.
        initLocation();
        init();
        initMenu();
        initInformations();
        // STATUS still holds its field default here because setupStatus waits for onMapReady;
        // changeStatus recomputes frequency once the real status is known.
        initFrequency();

        // The search bar starts hidden whatever the layout declares.
        lytSearch.setVisibility(View.GONE);

        // Second published reference to this instance; onDestroy clears it with the same identity
        // check as main.
        Constants.mainActivity = this;

        // Registered once for the screen's life, so pushes and the status alarm reach it in the
        // background too; onDestroy releases them.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                StatusBroadcastReceiver, new IntentFilter(Constants.BROAD_CAST_STATUS));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                ConnexionBroadcastReceiver, new IntentFilter(Constants.BROAD_CAST_3G));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                OpsActionBroadcastReceiver, new IntentFilter(Constants.BROAD_CAST_OPS));
    }

    /**
     * Loads the menu layout behind the content and binds the menu views and switches; the switch
     * listeners attached here also fire for setChecked calls made later in initInformations.
     */
    private void initMenu() {
        setBehindContentView(R.layout.menu);
        mSlidingMenu = getSlidingMenu();
        // Shadow width and behind offset are in pixels; TOUCHMODE_MARGIN lets only a drag that
        // starts at the screen edge open the menu.
        mSlidingMenu.setShadowWidth(15);
        mSlidingMenu.setBehindOffset(75);
        mSlidingMenu.setFadeDegree(.35f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);


        txt_menu_hissabi = (MyTextView) mSlidingMenu.findViewById(R.id.txt_menu_hissabi);
        txt_menu_khidmati = (MyTextView) mSlidingMenu.findViewById(R.id.txt_menu_khidmati);
        txt_menu_recharges = (MyTextView) mSlidingMenu.findViewById(R.id.txt_menu_recharges);
        txtMenuName = (MyTextView) mSlidingMenu.findViewById(R.id.txt_name);
        txtMenuNameArabic = (MyTextView) mSlidingMenu.findViewById(R.id.txt_name_arabic);
        txtMenuSolde = (MyTextView) mSlidingMenu.findViewById(R.id.txt_solde);
        txtMenuNumber = (MyTextView) mSlidingMenu.findViewById(R.id.txt_number);
        imgProfil = (ImageView) mSlidingMenu.findViewById(R.id.img_profil);
        switcherMode = (Switch) mSlidingMenu.findViewById(R.id.switch_mode);
        switcherMetre = (Switch) mSlidingMenu.findViewById(R.id.switch_metre);
        switchBadGPS = (Switch) mSlidingMenu.findViewById(R.id.swtichBadGPS);

        try {
            MyTextView txtVersion = (MyTextView) mSlidingMenu.findViewById(R.id.txt_version);
            // Shows the integer versionCode, not versionName, so code 42 displays as v42; the
            // catch covers only the lookup of the app's own package.
            txtVersion.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The flavor tested here opens the menu from the right and shows the four entries; other
        // flavors open it from the left and hide them with INVISIBLE, which keeps their space in
        // the layout.
        if (BuildConfig.FLAVOR.equals("itaxi")) {
            mSlidingMenu.setMode(SlidingMenu.RIGHT);
            txt_menu_khidmati.setVisibility(View.VISIBLE);
            txt_menu_recharges.setVisibility(View.VISIBLE);
            txtMenuSolde.setVisibility(View.VISIBLE);
            txt_menu_hissabi.setVisibility(View.VISIBLE);
        } else {
            mSlidingMenu.setMode(SlidingMenu.LEFT);
            txt_menu_khidmati.setVisibility(View.INVISIBLE);
            txt_menu_recharges.setVisibility(View.INVISIBLE);
            txtMenuSolde.setVisibility(View.INVISIBLE);
            txt_menu_hissabi.setVisibility(View.INVISIBLE);
        }

        // Without a stored user the menu fields keep their layout text; the balance written here
        // is later replaced by setTokens after each poll and road-pickup reply.
        User user = User.getStoredUser(getThis());
        if (user != null) {
            txtMenuName.setText(user.getFulName());
            txtMenuNameArabic.setText(user.getFulNameArabic());
            txtMenuSolde.setText(getString(R.string.menu_solde) + " : " + user.getTokens() + " " + getString(R.string.menu_dh));
            txtMenuNumber.setText(getString(R.string.menu_num) + " : " + user.getTaxiNumber());
            txtMenuSolde.setGravity(Gravity.CENTER);
            txtMenuNumber.setGravity(Gravity.CENTER);
            txtMenuName.setGravity(Gravity.CENTER);
        }
        mSlidingMenu.findViewById(R.id.txt_menu_logout).setOnClickListener(this);
        mSlidingMenu.findViewById(R.id.txt_menu_hissabi).setOnClickListener(this);
        mSlidingMenu.findViewById(R.id.txt_menu_khidmati).setOnClickListener(this);
        mSlidingMenu.findViewById(R.id.txt_menu_recharges).setOnClickListener(this);
        mSlidingMenu.findViewById(R.id.txt_menu_restart).setOnClickListener(this);
        // Each switch writes its state to UserData on every change, including changes caused by
        // setChecked in initInformations.
        switcherMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                UserData.data(MainActivity.this).putBoolean(Constants.SERVER_BACKEND_NEXT, switcherMode.isChecked());
            }
        });

        switcherMetre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                UserData.data(MainActivity.this).putBoolean(Constants.SHOW_METRE, switcherMetre.isChecked());

                // Besides storing SHOW_METRE, the meter switch shows or hides relative_metre at
                // once; GONE removes the panel from the layout.
                if (isChecked) {
                    relative_metre.setVisibility(View.VISIBLE);
                } else
                    relative_metre.setVisibility(View.GONE);
            }
        });

        switchBadGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Stored under the literal key BAD_GPS, the same literal initInformations reads
                // back.
                UserData.data(MainActivity.this).putBoolean("BAD_GPS", switchBadGPS.isChecked());
                Log.d("Bad GPS conditions are: " + switchBadGPS.isChecked());
            }
        });
    }

    /**
     * Binds the main-screen views, points every click listener at this activity, requests the map
     * asynchronously and attaches the search watcher.
     */
    private void init() {

        linear_busy = (LinearLayout) findViewById(R.id.linear_busy);
        linear_client_a_bord = (LinearLayout) findViewById(R.id.linear_client_a_bord);
        txt_client_a_bord = (MyTextView) findViewById(R.id.txt_client_a_bord);
        txt_available_budget = (MyTextView) findViewById(R.id.txt_available_budget);
        txtAvailable = (MyTextView) findViewById(R.id.txt_available);
        txtNotAvailable = (MyTextView) findViewById(R.id.txt_not_available);
        img_menu = (ImageView) findViewById(R.id.img_menu);

        // The tested flavor anchors the menu button right and shows the busy/available bar; other
        // flavors anchor it left, hide that bar and offer the client-on-board and budget-available
        // buttons instead.
        if (BuildConfig.FLAVOR.equals("itaxi")) {
            txtBusy = (MyTextView) findViewById(R.id.txt_busy);
            txtsBusy = (TextView) findViewById(R.id.txt_sbusy);
            txt_savailable = (TextView) findViewById(R.id.txt_savailable);
            // The menu button gets brand-new layout params, so any other rules the layout gave it
            // are dropped and only the one alignment rule applies.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            img_menu.setLayoutParams(params);
            txtsAvailable = (TextView) findViewById(R.id.txt_savailable);
            txt_sclient_a_bord = (TextView) findViewById(R.id.txt_sclient_a_bord);
            txtBusy.setOnClickListener(MainActivity.this);
            linear_busy.setVisibility(View.VISIBLE);
            txt_client_a_bord.setVisibility(View.GONE);
            txtAvailable.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            img_menu.setLayoutParams(params);
            txt_client_a_bord.setVisibility(View.VISIBLE);
            txtAvailable.setVisibility(View.GONE);
            txt_client_a_bord.setOnClickListener(MainActivity.this);
            txt_available_budget.setOnClickListener(MainActivity.this);
            linear_busy.setVisibility(View.GONE);
        }


        name_arabic = (MyTextView) findViewById(R.id.txt_name_arabic);
        name_latin = (MyTextView) findViewById(R.id.txt_name_latin);
        plate = (MyTextView) findViewById(R.id.txt_number);
        imgDriver = (ImageView) findViewById(R.id.img_profil);

        imgSatelite = (ImageView) findViewById(R.id.img_satelite);
        editSearch = (MyEditText) findViewById(R.id.edit_search);
        list = (ListView) findViewById(R.id.list);
        lytProfil = (LinearLayout) findViewById(R.id.lyt_profil);
        imgSearch = (ImageView) findViewById(R.id.img_search);
        imgLogo = (ImageView) findViewById(R.id.logo);
        lytDetails = (LinearLayout) findViewById(R.id.lyt_details);
        lytMain = (LinearLayout) findViewById(R.id.lyt_main);
        lytSearch = (LinearLayout) findViewById(R.id.lyt_search);
        relative_metre = (RelativeLayout) findViewById(R.id.relative_metre);
        relative_bottom = (RelativeLayout) findViewById(R.id.relative_bottom);

        txtNotAvailable.setOnClickListener(MainActivity.this);
        txtAvailable.setOnClickListener(MainActivity.this);
        imgSatelite.setOnClickListener(MainActivity.this);
        imgSearch.setOnClickListener(MainActivity.this);
        imgLogo.setOnClickListener(MainActivity.this);
        list.setOnItemClickListener(MainActivity.this);
        findViewById(R.id.img_location).setOnClickListener(MainActivity.this);
        findViewById(R.id.img_menu).setOnClickListener(MainActivity.this);
        findViewById(R.id.lyt_connexion).setOnClickListener(this);
        findViewById(R.id.lblUpgrade).setOnClickListener(this);

        // getMapAsync delivers the map later on the main thread; until then googleMap is null,
        // which drawMyMarker and drawMarker check. setupStatus runs only from this callback, so
        // the poller's branch follows the restored status only once the map is ready.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_main);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MainActivity.this.googleMap = googleMap;
                MainActivity.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                MainActivity.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                // Zooms to getLatLng, which is (0, 0) when no location fix has arrived yet.
                toggleLocation();
                setupStatus();
            }
        });

        searchSetup();
    }

    /**
     * Fills the profile card and the switch states from the stored user; nothing happens when no
     * user is stored.
     */
    private void initInformations() {
        User mUser = User.getStoredUser(MainActivity.this);
        if (mUser != null) {
            name_arabic.setText(mUser.getFulNameArabic());
            name_latin.setText(mUser.getFulName());
            plate.setText(mUser.getCarPlate());
            Log.e(mUser.getCarPlate());
            Log.d("user id : " + mUser.getId());
            // Only these two user ids see the three switches, each restored from its saved
            // UserData value; for every other user the switches are hidden and unchecked.
            if (mUser.getId() == 100 || mUser.getId() == 38436) {
                switcherMode.setVisibility(View.VISIBLE);
                switcherMode.setChecked(UserData.data(MainActivity.this).getBoolean(Constants.SERVER_BACKEND_NEXT));
                switcherMetre.setVisibility(View.VISIBLE);
                switcherMetre.setChecked(UserData.data(MainActivity.this).getBoolean(Constants.SHOW_METRE));
                switchBadGPS.setVisibility(View.VISIBLE);
                switchBadGPS.setChecked(UserData.data(MainActivity.this).getBoolean("BAD_GPS"));
            } else {
                // initMenu has already attached the listeners, so a setChecked that changes a
                // switch's state also writes its preference; the explicit puts store false for the
                // backend and meter flags even when no change fires, while bad GPS relies on the
                // listener alone.
                switcherMode.setVisibility(View.GONE);
                UserData.data(MainActivity.this).putBoolean(Constants.SERVER_BACKEND_NEXT, false);
                switcherMode.setChecked(false);
                switcherMetre.setVisibility(View.GONE);
                UserData.data(MainActivity.this).putBoolean(Constants.SHOW_METRE, false);
                switcherMetre.setChecked(false);
                switchBadGPS.setVisibility(View.GONE);
                switchBadGPS.setChecked(false);

            }


            // A picture string of five characters or fewer is skipped; longer values go to
            // ImagesManager to be drawn as a rounded image.
            if (mUser.getPicture() != null && mUser.getPicture().length() > 5)
                ImagesManager.setRoundedImage(MainActivity.this, imgDriver, mUser.getPicture());
        }
    }

    /**
     * Available reads SP_PARAMS_ON_FARIGH and every other status reads SP_PARAMS_ON_MACHGHOUL; a
     * stored value of zero or below falls back to the matching constant, so a stored 3000 while
     * available gives frequency 3000 and a stored 0 gives FREQUENCY_ON_FARIGH.
     */
    private void initFrequency() {

        if (STATUS == Constants.STATUS_AVAILABLE) {
            int freq = PreferencesManager.readIntegerFromSharedPreferences(getThis(), Constants.SP_PARAMS_ON_FARIGH);
            frequency = freq > 0 ? freq : Constants.FREQUENCY_ON_FARIGH;
        } else {
            int freq = PreferencesManager.readIntegerFromSharedPreferences(getThis(), Constants.SP_PARAMS_ON_MACHGHOUL);
            frequency = freq > 0 ? freq : Constants.FREQUENCY_ON_MACHGHOUL;
        }
    }

    /**
     * Rebuilds the menu balance line from the stored token string, called after every poll,
     * location and road-pickup reply.
     */
    private void setTokens() {
        String tokens = PreferencesManager.readStringFromSharedPreferences(getThis(), Constants.SP_USER_TOKENS);
        txtMenuSolde.setText(getString(R.string.menu_solde) + " : " + tokens + " " + getString(R.string.menu_dh));
    }

    /**
     * searchMode and normalMode flip the search flag, the search icon, the result list and the
     * profile card together, so those four never disagree.
     */
    private void searchMode() {
        search = true;
        imgSearch.setImageDrawable(getResources().getDrawable(R.drawable.cancel));
        list.setVisibility(View.VISIBLE);
        lytProfil.setVisibility(View.GONE);
    }

    private void normalMode() {
        search = false;
        imgSearch.setImageDrawable(getResources().getDrawable(R.drawable.search));
        list.setVisibility(View.GONE);
        lytProfil.setVisibility(View.VISIBLE);
    }

    /**
     * Only onTextChanged acts; the other two TextWatcher callbacks are empty.
     */
    private void searchSetup() {
        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text of two or more characters, typed or pasted, starts a place search; shorter
                // text returns to normal mode. Each such change starts its own AutoCompleteTask,
                // and whichever finishes last fills the list.
                if (s.length() > 1) {
                    // Runs on every qualifying keystroke; repeating it has no further effect while
                    // already in search mode.
                    searchMode();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new AutoCompleteTask(getLatLng(), s.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new AutoCompleteTask(getLatLng(), s.toString()).execute();
                } else
                    normalMode();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Restores the status saved by changeStatus, treating -1 as nothing stored and defaulting to
     * available; send=false reapplies the colours and frequency without telling the server.
     */
    private void setupStatus() {

        STATUS = PreferencesManager.readIntegerFromSharedPreferences(getThis(), Constants.SP_USER_STATUS);
        if (STATUS == -1)
            STATUS = Constants.STATUS_AVAILABLE;
        changeStatus(STATUS, false);
    }

    /**
     * When a trip is stored, relaunches the progress screen with the saved rider details and the
     * recover flag, finishes this activity and returns true so onResume skips starting the poller.
     */
    private boolean tripRecovery() {

        Trip trip = Trip.getStoredTrip(this);

        if (trip != null) {
            boolean lady = PreferencesManager.readBooleanFromSharedPreferences(this,
                    Constants.SP_TRIP_LADY);

            String name = PreferencesManager.readStringFromSharedPreferences(this,
                    Constants.SP_TRIP_NAME);

            String phone = PreferencesManager.readStringFromSharedPreferences(this,
                    Constants.SP_TRIP_PHONE);

            String total_price = PreferencesManager.readStringFromSharedPreferences(this, Constants.SP_TRIP_TOTAL_PRICE);

            // A null or empty stored price leaves the trip's own price; otherwise the text must
            // parse as a double, or Double.parseDouble throws NumberFormatException.
            if (total_price != null && total_price.length() > 0)
                trip.setPriceTotal(Double.parseDouble(total_price));

            Intent mIntent = new Intent(this, TripProgressActivity.class);
            mIntent.putExtra("trip", trip);
            mIntent.putExtra("lady", lady);
            mIntent.putExtra("name", name);
            mIntent.putExtra("phone", phone);
            mIntent.putExtra("recover", true);
            startActivity(mIntent);
            // Finishing after the launch keeps this screen out of the back stack while a trip is
            // in progress.
            finish();
        }

        return trip != null;
    }

    protected void onResume() {
        super.onResume();

        // The result is not used here; a non-recoverable failure finishes the activity inside
        // checkPlayServices, yet the rest of onResume still runs.
        checkPlayServices();

        if (!tripRecovery()) {
            stop = false;
            // frequency is used as a millisecond delay here, so the first tick comes after
            // frequency ms (15 ms when no value is stored). Every later tick waits the fixed 5000
            // ms set in the runnable. The chain still posted from before a pause is dropped first,
            // so only one runs.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, frequency);
        }

        // The offline banner is only hidden here; ConnexionBroadcastReceiver is what shows it.
        if (Utils.isOnline(getThis()))
            findViewById(R.id.lyt_connexion).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the PlaceAdapter set by populatePlaces; a null item is ignored.
        Place place = (Place) parent.getItemAtPosition(position);
        if (place != null)
            drawMarker(place);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The toggle runs after 150 ms on a separate Handler, so clearing handler on the trip,
            // logout or destroy paths does not cancel it.
            case R.id.img_menu:
                Handler mH = new Handler();
                mH.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        toggle();
                    }
                }, 150);
                break;
            case R.id.logo:
                // The details panel and the bottom bar each flip from their own current state, so
                // one tap hides both only when both were visible.
                lytDetails.setVisibility(lytDetails.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                relative_bottom.setVisibility(relative_bottom.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                break;
            case R.id.img_search:
                // Cancelling search: clearing the text fires onTextChanged with length 0, which
                // calls normalMode again; googleMap.clear removes every marker, search pins and
                // own marker alike, before drawMyMarker redraws the own one.
                if (search) {
                    normalMode();
                    editSearch.setText("");
                    editSearch.clearFocus();


                    googleMap.clear();


                    drawMyMarker(getLatLng());
                } else
                    searchMode();
                break;
            case R.id.img_location:
                toggleLocation();
                break;
            case R.id.img_satelite:
                toggleMap();
                break;

            // The connection banner and the restart entry both finish this screen and start over
            // through SplashActivity.
            case R.id.lyt_connexion:
                finish();
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
                break;

            case R.id.txt_not_available:
                changeStatus(Constants.STATUS_UNAVAILABLE, true);

                // In the budget flavor the unavailable and available buttons swap, so only the
                // opposite choice is offered.
                if (BuildConfig.FLAVOR.equals("budget")) {
                    txtNotAvailable.setVisibility(View.GONE);
                    txt_available_budget.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.txt_available_budget:
                changeStatus(Constants.STATUS_AVAILABLE, true);

                if (BuildConfig.FLAVOR.equals("budget")) {
                    txtNotAvailable.setVisibility(View.VISIBLE);
                    txt_available_budget.setVisibility(View.GONE);
                }

                break;
            case R.id.txt_busy:
                changeStatus(Constants.STATUS_BUSY, true);
                break;
            case R.id.txt_client_a_bord:

                // The client-on-board button sets available with the server, resets the buttons,
                // then asks Services.roadPickTrip for a trip at the current coordinates. Both
                // tasks run on the thread pool, so their completion order is not fixed.
                changeStatus(Constants.STATUS_AVAILABLE, true);
                txtNotAvailable.setVisibility(View.VISIBLE);
                txt_available_budget.setVisibility(View.GONE);


                new RoadPickupTripTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case R.id.txt_available:

                changeStatus(Constants.STATUS_AVAILABLE, true);

                break;
            case R.id.txt_menu_hissabi:
                // Each service entry opens ServicesActivity with its service code and then closes
                // the menu.
                showServicesFragments(Constants.SERVICE_HISSABI);
                break;
            case R.id.txt_menu_khidmati:
                showServicesFragments(Constants.SERVICE_KHIDMATI);
                break;
            case R.id.txt_menu_recharges:
                showServicesFragments(Constants.SERVICE_RECHARGES);
                break;
            case R.id.txt_menu_logout:
                showLogoutDialog();
                break;
            case R.id.txt_menu_restart:
                finish();
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
                break;
            case R.id.lblUpgrade:
                upgradeApk();
                break;

            default:
                break;
        }
    }

    /**
     * Queues the package download into the public Downloads folder with a completion notification,
     * stores its id under downloadID in the package preferences, and installs through the
     * completion receiver below.
     */
    private void upgradeApk() {
        Uri uri = Uri.parse("http://downloads.cabservice.example/driver/apk/app.apk");
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        final SharedPreferences mSharedPref = getSharedPreferences("package", Context.MODE_PRIVATE);
        final long downloadId = dm.enqueue(request);
        // commit writes synchronously on the main thread, so the id is on disk before this method
        // returns.
        mSharedPref.edit().putLong("downloadID", downloadId).commit();
        // This receiver answers only the completion of its own download, then unregisters itself.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId)
                    return;
                unregisterReceiver(this);
                // Before the installer is offered, the file must parse as an archive of this same
                // package whose signature array equals the installed one; otherwise a toast is
                // shown and nothing is launched.
                if (!isSignedLikeThisApp(downloadedFilePath(dm, downloadId))) {
                    Toast.makeText(MainActivity.this, "The downloaded file could not be verified.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The installer is reached through ACTION_VIEW with the DownloadManager content
                // URI and MIME type; when no app handles that type, ActivityNotFoundException is
                // caught and a toast is shown.
                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                Uri mostRecentDownload = dm.getUriForDownloadedFile(downloadId);
                String mimeType = dm.getMimeTypeForDownloadedFile(downloadId);
                fileIntent.setDataAndType(mostRecentDownload, mimeType);
                fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(fileIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                }
            }
        };
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Reads COLUMN_LOCAL_URI for the download and returns the path part of that URI; it returns
     * null when the query gives no cursor, no row or no local URI, and closes the cursor on every
     * path.
     */
    private String downloadedFilePath(DownloadManager dm, long id) {
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        if (c == null)
            return null;
        try {
            if (c.moveToFirst()) {
                String local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (local != null)
                    return Uri.parse(local).getPath();
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns true only when the path is non-null, the archive parses, its package name equals
     * this app's, both signature arrays are present, the archive's is non-empty and Arrays.equals
     * matches them element by element in order; failing to look up the own package yields false.
     */
    private boolean isSignedLikeThisApp(String path) {
        if (path == null)
            return false;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && installed.signatures != null
                    && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showServicesFragments(int which) {
        Intent mIntent = new Intent(this, ServicesActivity.class);
        mIntent.putExtra("service", which);
        startActivity(mIntent);
        toggle();
    }

    /**
     * Toggles between satellite and normal, with the icon matching; any map type other than
     * satellite switches to satellite.
     */
    private void toggleMap() {
        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_normal));
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_active));
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    private void toggleLocation() {

        // Zoom 20 here, two levels closer than the 18 that zoomAt uses.
        CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(getLatLng(), 20);
        googleMap.animateCamera(mUpdate);

    }

    /**
     * goAvailable, goBusy, goUnavailable and goGrey each paint a label and its side strip with two
     * fixed shades; the first three use white text, goGrey is the inactive look with dark text.
     */
    private void goAvailable(MyTextView txt, TextView txts) {
        txt.setBackgroundColor(Color.parseColor("#1fa300"));
        txts.setBackgroundColor(Color.parseColor("#198200"));
        txt.setTextColor(Color.WHITE);
    }

    private void goBusy(MyTextView txt, TextView txts) {
        txt.setBackgroundColor(Color.parseColor("#a30000"));
        txts.setBackgroundColor(Color.parseColor("#820000"));
        txt.setTextColor(Color.WHITE);
    }

    private void goUnavailable(MyTextView txt, TextView txts) {
        txt.setBackgroundColor(Color.parseColor("#ebaf2e"));
        txts.setBackgroundColor(Color.parseColor("#bc8c25"));
        txt.setTextColor(Color.WHITE);
    }

    private void goGrey(MyTextView txt, TextView txts) {
        txt.setBackgroundColor(Color.parseColor("#e2e2e2"));
        txts.setBackgroundColor(Color.parseColor("#b5b5b5"));
        txt.setTextColor(Color.parseColor("#2c2c2c"));
    }

    /**
     * Updates STATUS and its saved copy, recolours the buttons, optionally notifies the server and
     * recomputes frequency. For example, changeStatus(STATUS_BUSY, true) saves busy, paints busy
     * and greys the others, sends busy, and reads the MACHGHOUL preference. An unknown value
     * leaves STATUS unchanged but is still sent when send is true.
     */
    private void changeStatus(int status, boolean send) {

        switch (status) {
            case Constants.STATUS_AVAILABLE:
                STATUS = Constants.STATUS_AVAILABLE;
                PreferencesManager.saveIntegerToSharedPreferences(getThis(),
                        Constants.SP_USER_STATUS, STATUS);
                if (BuildConfig.FLAVOR.equals("itaxi")) {
                    goAvailable(txtAvailable, txt_savailable);
                    goGrey(txtBusy, txtsBusy);
                    goGrey(txtNotAvailable, txt_sclient_a_bord);
                }
                break;
            case Constants.STATUS_UNAVAILABLE:
                STATUS = Constants.STATUS_UNAVAILABLE;
                PreferencesManager.saveIntegerToSharedPreferences(getThis(), Constants.SP_USER_STATUS,
                        STATUS);
                if (BuildConfig.FLAVOR.equals("itaxi")) {
                    goGrey(txtAvailable, txt_savailable);
                    goGrey(txtBusy, txtsBusy);
                    goUnavailable(txtNotAvailable, txt_sclient_a_bord);
                }
                break;
            case Constants.STATUS_BUSY:
                STATUS = Constants.STATUS_BUSY;
                PreferencesManager.saveIntegerToSharedPreferences(getThis(), Constants.SP_USER_STATUS, STATUS);
                goBusy(txtBusy, txtsBusy);
                goGrey(txtAvailable, txt_savailable);
                goGrey(txtNotAvailable, txt_sclient_a_bord);
                break;
            case Constants.STATUS_CLIENT_A_BORD:
                STATUS = Constants.STATUS_CLIENT_A_BORD;
                PreferencesManager.saveIntegerToSharedPreferences(getThis(), Constants.SP_USER_STATUS, STATUS);
                break;
            default:
                break;
        }

        // Only user clicks and the status broadcast pass true; setupStatus passes false when
        // restoring.
        if (send)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new ChangeStatusTask(status, getThis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new ChangeStatusTask(status, getThis()).execute();

        // The next tick already follows the new STATUS; the recomputed frequency takes effect only
        // at the next onResume.
        initFrequency();
    }

    /**
     * Moves the camera to the given point at zoom 18, used for the own marker and for picked
     * places.
     */
    private void zoomAt(LatLng location) {
        CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(location, 18);
        googleMap.animateCamera(mUpdate);
    }

    /**
     * Removes the previous own marker even when the map is not ready, and always zooms to
     * getLatLng rather than the argument; both are equal when called from onLocationChanged.
     */
    private void drawMyMarker(LatLng location) {
        if (myMarker != null)
            myMarker.remove();

        if (googleMap != null) {
            myMarker = googleMap.addMarker(new MarkerOptions().position(
                    new LatLng(location.latitude, location.longitude)).title(
                    getString(R.string.main_my_position)).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.pintaxi)));
            zoomAt(getLatLng());
        }
    }

    /**
     * Search pins are added without removing earlier ones, so they accumulate until cancelling
     * search clears the map.
     */
    private void drawMarker(Place place) {
        if (googleMap != null) {
            googleMap.addMarker(new MarkerOptions().position(place.getLatLng())
                    .title(place.getAdress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pinsearch)));
            zoomAt(place.getLatLng());
        }
    }

    /**
     * Returns the activity itself, for use inside inner and anonymous classes where this refers to
     * the inner object.
     */
    private Activity getThis() {
        return this;
    }

    /**
     * Stops polling before opening the pending screen; the activity is not finished, so returning
     * to it runs onResume, which restarts the poller unless a stored trip is recovered.
     */
    private void startTripPending(Trip trip) {


        stop = true;
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(null);

        Intent mIntent = new Intent(this, PendingActivity.class);
        mIntent.putExtra("trip", trip);
        startActivity(mIntent);
    }


    /**
     * Same stop sequence as the overload above, but opens the pending screen without a trip extra.
     */
    private void startTripPending() {


        stop = true;
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(null);

        Intent mIntent = new Intent(this, PendingActivity.class);
        startActivity(mIntent);
    }

    /**
     * isInCar marks a trip where the client is already in the car. Only then is traverIn set on
     * the trip, and isInCar is also passed on as the extra of that name.
     */
    private void startTripProgress(Trip trip, boolean isInCar) {

        // The same stop sequence as startTripPending, so no further poll starts while the progress
        // screen is open.
        stop = true;
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(null);


        if (isInCar)
            trip.setTraverIn(true);

        Intent mIntent = new Intent(this, TripProgressActivity.class);
        mIntent.putExtra("trip", trip);
        mIntent.putExtra("name", trip.getName());
        mIntent.putExtra("lady", trip.isLady());
        mIntent.putExtra("phone", trip.getPhone());
        mIntent.putExtra("isInCar", isInCar);
        startActivity(mIntent);

    }

    /**
     * Stops polling and opens the progress screen with no extras at all.
     */
    private void startTripProgress(JSONObject jTrip) {

        stop = true;
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(null);

        Intent mIntent = new Intent(this, TripProgressActivity.class);
        startActivity(mIntent);
    }

    /**
     * Builds a fresh PlaceAdapter for every result set, so the newest finished search replaces the
     * list contents.
     */
    public void populatePlaces(ArrayList<Place> result) {
        list.setAdapter(new PlaceAdapter(this, result));
    }

    /**
     * Sends the stored user and the current coordinates to Services.availableTrips; a null reply
     * means no trip was assigned.
     */
    private class AvailableTripsTask extends AsyncTask<Void, Void, Trip> {

        @Override
        protected Trip doInBackground(Void... arg0) {

            User mUser = User.getStoredUser(MainActivity.this);

            return Services.availableTrips(
                    getThis(), mUser, latitude, longitude);

        }

        /**
         * Any returned trip vibrates the phone; forced trips skip the pending screen and go
         * straight to the progress screen with isInCar false.
         */
        @Override
        protected void onPostExecute(Trip trip) {
            Log.e("trip : " + (trip != null ? "not null" : "null"));

            setTokens();

            if (trip != null) {
                Utils.vibrate(getThis(), 1000);

                if (!trip.isForcedTrip()) {
                    startTripPending(trip);
                } else
                    startTripProgress(trip, false);
            }
        }

    }

    /**
     * Sends the status with the stored user and the push registration id; the loader is built in
     * the constructor, which runs on the main thread.
     */
    private class ChangeStatusTask extends AsyncTask<Void, Void, Boolean> {

        int status;
        ProgressDialog progress;
        Context context;

        public ChangeStatusTask(int status, Context context) {
            this.context = context;
            this.status = status;
            progress = Utils.getLoader(getThis(), getString(R.string.main_msg_loading));
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            User mUser = User.getStoredUser(MainActivity.this);

            return Services.setStatus(getThis(), mUser, status, Push.getRegistrationId(MainActivity.this));

        }

        /**
         * The loader is dismissed only when it is showing and the activity is not both finishing
         * and destroyed; an activity that is finishing but not yet destroyed still gets the
         * dismiss.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean dismiss = true;
            if (((Activity) context).isFinishing() && ((Activity) context).isDestroyed())
                dismiss = false;

            if (dismiss)
                if (progress != null && progress.isShowing())
                    dismiss = true;
                else
                    dismiss = false;

            if (dismiss)
                progress.dismiss();
        }
    }

    /**
     * Requests a road-pickup trip at the current coordinates; a returned trip opens the progress
     * screen with isInCar true.
     */
    private class RoadPickupTripTask extends AsyncTask<Void, Void, Trip> {

        @Override
        protected Trip doInBackground(Void... arg0) {

            User mUser = User.getStoredUser(MainActivity.this);

            return Services.roadPickTrip(
                    getThis(), mUser, latitude, longitude);

        }

        @Override
        protected void onPostExecute(Trip trip) {
            Log.e("trip road pickup : " + (trip != null ? "not null" : "null"));

            setTokens();

            if (trip != null)
                startTripProgress(trip, true);
        }

    }

    /**
     * Reports STATUS and the current coordinates, with the four trailing arguments fixed at zero;
     * a returned trip vibrates the phone and opens the progress screen.
     */
    private class UpdateLocationTask extends AsyncTask<Void, Void, Trip> {

        @Override
        protected Trip doInBackground(Void... arg0) {

            User mUser = User.getStoredUser(MainActivity.this);

            return Services.updateLocation(
                    getThis(), mUser, STATUS, latitude, longitude, 0, 0, 0, 0);

        }

        @Override
        protected void onPostExecute(Trip trip) {

            setTokens();

            if (trip != null) {
                Utils.vibrate(getThis(), 1000);
                startTripProgress(trip, false);
            }
        }

    }

    /**
     * Holds its own copy of the query text and location; results that are not null replace the
     * list, while a null result leaves the previous list in place.
     */
    private class AutoCompleteTask extends AsyncTask<Void, Void, ArrayList<Place>> {

        String input;
        LatLng location;

        public AutoCompleteTask(LatLng location, String input) {
            super();
            this.input = input;
            this.location = location;
        }

        @Override
        protected ArrayList<Place> doInBackground(Void... arg0) {
            return Services.getPlaces(getThis(), input, location);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.e("onCancelled : " + input);
        }

        @Override
        protected void onPostExecute(ArrayList<Place> result) {
            if (result != null)
                populatePlaces(result);
        }
    }

    public void onPause() {
        super.onPause();

        // Location updates are released only when the activity is finishing and the client is
        // connected. The receivers stay registered until onDestroy.
        if (isFinishing() && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            stopLocationUpdates();
        }
    }

    /**
     * Any intent on BROAD_CAST_STATUS, whatever its extras, sets the driver available and notifies
     * the server; it is received from onCreate until onDestroy.
     */
    private BroadcastReceiver StatusBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            changeStatus(Constants.STATUS_AVAILABLE, true);
        }
    };

    /**
     * Re-checks connectivity itself rather than reading extras, then shows the banner when offline
     * and hides it when online.
     */
    private BroadcastReceiver ConnexionBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            getThis().findViewById(R.id.lyt_connexion).setVisibility(
                    Utils.isOnline(getThis()) ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Handles GCM_RESTART_APP by restarting through SplashActivity and GCM_GO_BUSY by scheduling
     * the status service; any other action is ignored.
     */
    private BroadcastReceiver OpsActionBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String ops_action = intent.getExtras().getString("ops_action");
            if (Utils.check(ops_action)) {
                if (ops_action.equals(Constants.GCM_RESTART_APP)) {
                    MainActivity.this.finish();
                    startActivity(new Intent(getThis(), SplashActivity.class));
                } else if (ops_action.equals(Constants.GCM_GO_BUSY)) {

                    // getInt yields 0 when delay is absent; minutes become milliseconds, so 5
                    // becomes 300000, and values above 35791 exceed the int range.
                    int delayBusy = intent.getExtras().getInt("delay");

                    Utils.startStatusService(getThis(), delayBusy * 60 * 1000);
                }
            }

        }
    };


    /**
     * Keeps at most one logout dialog: a dialog that is still showing is dismissed before the new
     * one is built.
     */
    private void showLogoutDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

        final View.OnClickListener mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        };

        // The content and both buttons are set up in the dialog's own onCreate, which runs when
        // show is called.
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {

            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_logout);
                findViewById(R.id.btn_no).setOnClickListener(mOnClickListener);

                findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        logout();
                    }


                });
            }

        };

        mDialog.setCancelable(true);
        mDialog.show();
    }

    /**
     * Stops the poller before the session is cleared so no new poll starts without a user, then
     * stops the status service and clears the session, the trip and the status before opening
     * login.
     */
    public void logout() {


        stop = true;
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(null);

        Utils.stopStatusService(getThis());

        User.clearSession(getThis());

        Trip.clearTrip(getThis());

        // Removing the saved status means the next session does not inherit this driver's last
        // status.
        PreferencesManager.removeFromSharedPreferences(getThis(), Constants.SP_USER_STATUS);

        Intent mIntent = new Intent(this, LoginMACActivity.class);
        startActivity(mIntent);
        finish();
    }

    /**
     * location functions
     */

    public Location getCurrentLocation() {
        // Null until the first location update arrives.
        return location;
    }

    /**
     * Builds a new LatLng from the two fields on every call, giving (0, 0) before the first fix.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
        // A recoverable error shows the Play services dialog; any other error shows a toast and
        // finishes the activity. Both paths return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient() {
        // This activity is registered as both the connection and the failure listener, so
        // onConnected, onConnectionSuspended and onConnectionFailed below receive the events.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Creating location request object
     */
    protected void createLocationRequest() {
        // High accuracy with 500 ms intervals and the one-metre displacement declared above.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    /**
     * Builds the google api client and the location request when play services are available
     */
    private void initLocation() {
        // Without Play services, mGoogleApiClient stays null, so onStart and onPause skip it, no
        // location ever arrives and the coordinates stay at 0.
        if (checkPlayServices()) {
            buildGoogleApiClient();
            createLocationRequest();
        }
    }

    /**
     * Connects on every start; onConnected then requests location updates.
     */
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnecting on stop drops the updates; the next onStart reconnects and onConnected
     * requests them again.
     */
    protected void onStop() {

        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    /**
     * Starting the location updates
     */
    protected void startLocationUpdates() {

        // Needs a connected client, which is why it is called only from onConnected.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        // Called only from onPause when the activity is finishing and the client is connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    /**
     * Google api callback methods
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logs the error code; nothing here retries the connection.
        Log.w("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle arg0) {
            startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Reconnects after a suspension; the resulting onConnected requests updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Assign the new location
        LatLng latLngLoc = new LatLng(location.getLatitude(), location.getLongitude());
        // Keeps both the raw Location and the two doubles read by getLatLng and every server task.
        this.location = location;

        //Update the current location
        latitude = latLngLoc.latitude;
        longitude = latLngLoc.longitude;
        // While search mode is on, only the stored position changes and the map is left alone.
        if (!search)
            drawMyMarker(latLngLoc);
    }

    /**
     * Ends the poller, releases the receivers registered in onCreate and unpublishes this
     * instance.
     */
    protected void onDestroy() {
        super.onDestroy();
        stop = true;
        // Clears every pending post on handler, including the poller's next tick.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(StatusBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ConnexionBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(OpsActionBroadcastReceiver);
        // The identity check keeps a newer instance, for example one started through
        // SplashActivity, from being unpublished by this one's late destruction.
        if (Constants.mainActivity == this)
            Constants.mainActivity = null;
        if (main == this)
            main = null;
        Log.e("onDestroy");
    }

}

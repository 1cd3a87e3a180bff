/*
 * Runs the driver's screen for a trip in progress. It takes the trip and client details from the
 * launching Intent, saves them, and shows a map with the driver's pin and either the pickup or,
 * once the client is aboard, the destination. Fused location fixes update latitude and longitude
 * and redraw the pins, while a handler loop redraws the route and reports position and meter
 * figures in the background. Local broadcasts can cancel, reassign or move the trip, restart the
 * app, or toggle an offline banner. The driver marks the client aboard or absent, ends the trip
 * and submits a final price set on five wheels, after which the stored trip is cleared.
 */
package ma.itaxi.android.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.map.Navigator;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.UserData;
import ma.itaxi.driver.android.utils.Utils;
import ma.itaxi.driver.android.views.MyNumberPicker;
import ma.itaxi.driver.android.views.MyTextView;

/**
 * Acts as its own click handler, Google API client callback target and location listener, so all
 * these callbacks arrive on this activity.
 */
public class TripProgressActivity extends FragmentActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

	/**
	 * Carries only the meter readout loop, so ending the trip can stop the readout without
	 * touching the map refresh posted on handler.
	 */
	Handler handlerMeter = new Handler();
	/**
	 * Refreshes the readout and reposts itself on handlerMeter every 4000 ms; clientIn() starts
	 * it, and the end button and onDestroy() remove it.
	 */
	Runnable updateUIRunnable = new Runnable() {
		@Override
		public void run() {
			updateUI();
			handlerMeter.postDelayed(this, 4000);
		}
	};

    /**
     * Request code given to the Play services error dialog when the problem can be resolved by the
     * user.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private Location mLastLocation;
    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;
    // Location update intervals in milliseconds
    private static int UPDATE_INTERVAL = 500;
    private static int FASTEST_INTERVAL = 500;
    // Smallest displacement in meters
    private static int DISPLACEMENT = 1;
    /**
     * Last fix written by onLocationChanged; both stay 0.0 until the first fix, so getLatLng()
     * gives (0, 0) before then.
     */
    private double latitude, longitude;
    // LocationRequest - Requirements for the location updates
    private LocationRequest mLocationRequest;

	/**
	 * Carries the map refresh loop; removeCallbacksAndMessages(null) on it at the trip's end also
	 * drops anything else posted here.
	 */
	Handler handler = new Handler();
	/**
	 * Each pass wipes the map, redraws the pins and the route toward the pickup or, with the
	 * client aboard, the destination, then reports position and meter figures. It reposts itself
	 * every 10000 ms even while the map is not ready; the first run waits frequency ms after
	 * onMapReady.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (googleMap != null) {
				// clear() removes every marker and the previous route, so updateMyMarker() has to
				// redraw the pins right after it.
				googleMap.clear();
				updateMyMarker();
				Navigator mNavigator;
				if (!isClientIn) {
					mNavigator = new Navigator(googleMap, getLatLng(), trip.getPickup());
				} else {
					mNavigator = new Navigator(googleMap, getLatLng(), trip.getDestination());
				}
				mNavigator.findDirections(false, txtDistance, txtDuration, true);
                // From Honeycomb on, the pool executor lets the report run beside other tasks
                // instead of queueing behind them on the serial default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new UpdateLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new UpdateLocationTask().execute();
				}
			}
			handler.postDelayed(this, 10000);
		}
	};

	/**
	 * Null until onMapReady; the refresh loop and onLocationChanged check it, while setup(),
	 * clientIn(), zoomAt() and toggleMap() rely on it being set.
	 */
	private GoogleMap googleMap;
	/**
	 * Read from the Intent in init(); the road receiver changes its pickup in place and
	 * storeTrip() persists it.
	 */
	private Trip trip;
	private boolean lady;
	private String phone, name;
	private MyTextView txtName, txtNameArabic, txtPhone, txtAddress, txtTitle, txtDuration,
			txtDistance, txtPrice;
	private ImageView imgProfil, logo;
	private ImageView imgCall, imgSatelite, imgWaze;
	private LinearLayout lytEnd, lytRoad, lytDetails, lytDirections, lytFinalPrice,
			lytdistanceTemps, lytMeterValues;
	private RelativeLayout lytMap, lyt_driverOrClientInfo;
	/**
	 * False until the client boards or a recovered trip says so; it chooses pickup or destination
	 * for the pins, the route and the header.
	 */
	private boolean isClientIn;
	/**
	 * Each refers to the marker currently drawn for that point, so the old one can be removed
	 * before it is drawn again.
	 */
	private Marker myMarker, pickupMarker, destinationMarker;
	private ProgressDialog progress;
	/**
	 * Holds the single cancel or reassign dialog, so a new one closes the previous one first.
	 */
	private Dialog mDialog;
	private TextView txtTripFinalPrice, textPriceMeter, txt_test, txt_distance, txt_waiting_time,
            txtPrepaid, txtPrivateCar;
	private SoundPool soundPool;
	private int soundID;
	/**
	 * Set by the SoundPool load callback; playSound() does nothing before then.
	 */
	private boolean loaded;
	/**
	 * Price built from the wheels when the driver submits, and sent by TripFinishedTask.
	 */
	private float finalPriceEnteredByDriver;
	private MyNumberPicker numberPicker_mille, numberPicker_cent, numberPicker_dix,
			numberPicker_un, numberPicker_centime;
	/**
	 * Last value of each wheel, written only by the change listeners in
	 * initListenersNumberPicker().
	 */
	private int picker_mille, picker_cent, picker_dix, picker_un, picker_centime;
	/**
	 * Started by clientIn() and stopped when the trip ends; its price, distance and times feed the
	 * readout, each location report and the final report.
	 */
	private TaxiMeter taxiMeter;
    /**
     * Delay in ms before the first map refresh, set by initFrequency().
     */
    private int frequency;
	/**
	 * Registered in onCreate and removed in onDestroy, so the banner follows connectivity even
	 * while paused; it shows only when offline.
	 */
	private BroadcastReceiver ConnexionBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            getThis().findViewById(R.id.lyt_connexion).setVisibility(Utils.isOnline(getThis()) ? View.GONE : View.VISIBLE);
		}
	};

	/**
	 * Registered only between onResume and onPause, so road events sent while the screen is hidden
	 * never reach it.
	 */
	private BroadcastReceiver RoadBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keys are checked in order: "cancel" wins over "reassigned", which wins over
			// "modify". A "modify" broadcast without lat or lng gets 0.0 from the Bundle and
			// places the pickup there.
			if (intent.getExtras().containsKey("cancel")) {
				showCancelDialog();
			} else if (intent.getExtras().containsKey("reassigned")) {
				showReassignedDialog();
			} else if (intent.getExtras().containsKey("modify")) {
				Log.e("Trip modified");
				double lat = intent.getExtras().getDouble("lat");
				double lng = intent.getExtras().getDouble("lng");
				// The trip takes the new pickup, so later redraws, directions and the meter's
				// start use it too.
				trip.setPickupLatitude(lat);
				trip.setPickupLongitude(lng);
				UserData.data(TripProgressActivity.this).putDouble("currentTripPickupLat", lat);
				UserData.data(TripProgressActivity.this).putDouble("currentTripPickupLng", lng);
				if (pickupMarker != null) {
					pickupMarker.remove();
				}
				// Before the map is ready, setup() places the pin from the trip.
				if (googleMap != null) {
					pickupMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
							.snippet(trip.getPickupTitle()).title(trip.getPickupAddress())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinclient)));
				}
			}
		}
	};

	/**
	 * Also registered only while resumed; a restart closes this screen and starts over from the
	 * splash screen.
	 */
	private BroadcastReceiver OpsActionBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String opsAction = intent.getExtras().getString("ops_action");
			// The action is checked before equals(); only Constants.GCM_RESTART_APP is acted on.
			if (Utils.check(opsAction) && opsAction.equals(Constants.GCM_RESTART_APP)) {
				finish();
				startActivity(new Intent(getThis(), SplashActivity.class));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The forcedOrientation resource may lock the screen; any value other than portrait or
        // landscape leaves the orientation free.
        if (getResources().getString(R.string.forcedOrientation).equalsIgnoreCase("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getString(R.string.forcedOrientation).equalsIgnoreCase("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		setContentView(R.layout.activity_road);
		// The meter must exist before init(), whose map callback can call clientIn().
		// initListenersNumberPicker() needs the pickers that init() looks up. frequency is set
		// after init(), but that is early enough because getMapAsync delivers its callback after
		// onCreate returns.
		taxiMeter = TaxiMeter.getInstance(this);
        // Runs in onCreate, before onStart, so the API client exists by the time onStart connects
        // it.
        initLocation();
		init();
		initListenersNumberPicker();
        initFrequency();
		initSound();
		LocalBroadcastManager.getInstance(this).registerReceiver(ConnexionBroadcastReceiver,
				new IntentFilter(Constants.BROAD_CAST_3G));
	}

	/**
	 * Reads the trip and client details from the extras, looks up and wires the views, then asks
	 * for the map; everything that draws waits for onMapReady.
	 */
	private void init() {

		finalPriceEnteredByDriver = 0;
		picker_mille = picker_cent = picker_dix = picker_un = picker_centime = 0;

		// The extras must carry a Trip under "trip". Its pickup is also kept in UserData, where
		// the road receiver updates it and TripFinishedTask zeroes it.
		trip = (Trip) getIntent().getExtras().get("trip");
		UserData.data(TripProgressActivity.this).putDouble("currentTripPickupLat", trip.getPickupLatitude());
		UserData.data(TripProgressActivity.this).putDouble("currentTripPickupLng", trip.getPickupLongitude());
		// A missing extra gives false for lady and null for phone and name.
		lady = getIntent().getExtras().getBoolean("lady");
		phone = getIntent().getExtras().getString("phone");
		name = getIntent().getExtras().getString("name");

		txtAddress = (MyTextView) findViewById(R.id.txt_adress);
        txtPrivateCar = (TextView) findViewById(R.id.txt_privatecar);
		textPriceMeter = (TextView) findViewById(R.id.meterPrice);
		txt_test = (TextView) findViewById(R.id.txt_test);
		txt_distance = (TextView) findViewById(R.id.txt_distance_meter);
		txt_waiting_time = (TextView) findViewById(R.id.txt_waiting_time);
		txtPrepaid = (TextView) findViewById(R.id.txt_prepaid);
		txtTitle = (MyTextView) findViewById(R.id.txt_title);
		txtDuration = (MyTextView) findViewById(R.id.txt_duration);
		txtDistance = (MyTextView) findViewById(R.id.txt_distance);
		txtName = (MyTextView) findViewById(R.id.txt_name);
		txtNameArabic = (MyTextView) findViewById(R.id.txt_name_arabic);
		txtPhone = (MyTextView) findViewById(R.id.txt_number);
		txtPrice = (MyTextView) findViewById(R.id.txt_price);
		imgProfil = (ImageView) findViewById(R.id.img_profil);
		imgCall = (ImageView) findViewById(R.id.img_call);
		lytEnd = (LinearLayout) findViewById(R.id.lyt_end);
		lytRoad = (LinearLayout) findViewById(R.id.lyt_road);
		lytMap = (RelativeLayout) findViewById(R.id.lytMap);
		imgSatelite = (ImageView) findViewById(R.id.img_satelite);
		imgWaze = (ImageView) findViewById(R.id.img_waze);
		lytDetails = (LinearLayout) findViewById(R.id.lyt_details);
		lytDirections = (LinearLayout) findViewById(R.id.lytDirections);
		lytFinalPrice = (LinearLayout) findViewById(R.id.lytFinalPrice);
		lytdistanceTemps = (LinearLayout) findViewById(R.id.lytdistanceTemps);
		lytMeterValues = (LinearLayout) findViewById(R.id.lytMeterValues);
		txtTripFinalPrice = (TextView) findViewById(R.id.txtTripFinalPrice);

		lyt_driverOrClientInfo = (RelativeLayout) findViewById(R.id.lyt_driverOrClientInfo);

		numberPicker_mille = (MyNumberPicker) findViewById(R.id.numberPicker_mille);
		numberPicker_cent = (MyNumberPicker) findViewById(R.id.numberPicker_cent);
		numberPicker_dix = (MyNumberPicker) findViewById(R.id.numberPicker_dix);
		numberPicker_un = (MyNumberPicker) findViewById(R.id.numberPicker_un);
		numberPicker_centime = (MyNumberPicker) findViewById(R.id.numberPicker_centime);

		imgCall.setOnClickListener(this);
		txtPhone.setOnClickListener(this);
		imgSatelite.setOnClickListener(this);
		imgWaze.setOnClickListener(this);
		// Only the budget flavour shows txt_test; this build's flavour is itaxi, so it stays hidden.
		// The same test guards every other meter-only branch in this class.
		if (BuildConfig.FLAVOR.equals("budget")) {
			txt_test.setVisibility(TextView.VISIBLE);
			logo = (ImageView) findViewById(R.id.logo);
			logo.setOnClickListener(this);
		} else {
			txt_test.setVisibility(TextView.GONE);
		}
		findViewById(R.id.img_location).setOnClickListener(this);
		findViewById(R.id.btn_in).setOnClickListener(this);
		findViewById(R.id.btn_notShow).setOnClickListener(this);
		findViewById(R.id.btn_end).setOnClickListener(this);
		findViewById(R.id.lyt_connexion).setOnClickListener(this);
		findViewById(R.id.btnSenTripPrice).setOnClickListener(this);

		lytFinalPrice.setVisibility(View.GONE);
        // A stored boarded flag, set by clientIn(), hides the client panel from the start.
        lyt_driverOrClientInfo.setVisibility(PreferencesManager.readBooleanFromSharedPreferences(getThis(), Constants.SP_TRIP_TRAVELER_IN) ? View.GONE : View.VISIBLE);

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_road))
				.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap map) {
						googleMap = map;
						googleMap.getUiSettings().setZoomControlsEnabled(true);
						googleMap.getUiSettings().setMyLocationButtonEnabled(true);

						// The start mode must be settled before setup(), which reads isClientIn to
						// choose between pickup and destination. "recover" restores the flag from
						// the stored trip. "isInCar" outside the budget flavour shows the
						// buttons with the field's current value, which is still false here. Any
						// other start treats the client as not yet picked up.
						if (getIntent().hasExtra("recover")) {
							isClientIn = trip.isTraverIn();
							showActionButtons(isClientIn);
							txtAddress.setText(trip.getDestinationAddress());
							txtTitle.setText(trip.getDestinationTitle());
						} else if (getIntent().hasExtra("isInCar")) {
							if (BuildConfig.FLAVOR.equals("budget")) {
								clientIn();
							} else {
								showActionButtons(isClientIn);
							}
						} else {
							showActionButtons(false);
						}
						setup();
						// Saving here, once the mode is settled, persists the trip before the
						// first refresh or report runs.
						storeTrip();
						zoomAt(getLatLng());
						// Before the first fix getLatLng() is (0, 0), so the zoom above can centre
						// there until onLocationChanged moves the camera.
						handler.postDelayed(runnable, frequency);
					}
				});
	}

	/**
	 * Each wheel's listener copies its new value into the matching picker_* field, which is all
	 * the submit button reads; the wheels come from init(), so this must run after it.
	 */
	public void initListenersNumberPicker() {
		numberPicker_mille.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				picker_mille = newVal;
			}
		});

		numberPicker_cent.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				picker_cent = newVal;
			}
		});

		numberPicker_dix.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				picker_dix = newVal;
			}
		});

		numberPicker_un.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				picker_un = newVal;
			}
		});

		numberPicker_centime.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				picker_centime = newVal;
			}
		});
	}

	/**
	 * Shows the price with two decimals, the distance in metres and the waiting time in seconds; a
	 * price of 12.5 shows as " 12.50 CHF", with the decimal separator of the default locale.
	 * Outside budget builds the loop runs but changes nothing.
	 */
	private void updateUI() {
		if (BuildConfig.FLAVOR.equals("budget")) {
			textPriceMeter.setText(" " + String.format("%.2f", taxiMeter.getPrice()) + " CHF");
			txt_distance.setText("Distance : " + taxiMeter.getDistance() + " m");
			txt_waiting_time.setText("Temps : " + taxiMeter.getWaitingTime() + " s");
		}
	}

    /**
     * A stored value of 0 or below, such as -1, falls back to Constants.FREQUENCY_ON_PROGRESS; a
     * stored 3000 is used as it is.
     */
    private void initFrequency() {
        int value = PreferencesManager.readIntegerFromSharedPreferences(getThis(), Constants.SP_PARAMS_ON_PROGRESS);
        if ( value <= 0) {
            value = Constants.FREQUENCY_ON_PROGRESS;
        }
        frequency = value;
    }

	/**
	 * Loads the new_trip sound once into a pool of up to 10 streams on the music stream, whose
	 * volume the device keys now control.
	 */
	private void initSound() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
			}
		});
		soundID = soundPool.load(this, R.raw.new_trip, 1);
	}

	/**
	 * Plays the sound once (loop 0) at normal rate, using the stream's maximum volume index as
	 * both channel volumes; a call before loading finishes is silently dropped.
	 */
	private void playSound() {
		if (loaded) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			soundPool.play(soundID, volume, volume, 1, 0, 1f);
			Log.e("Played sound");
		}
	}

	/**
	 * Saves the trip and the client's lady flag, name, phone and total price in preferences;
	 * Trip.clearTrip undoes the trip part when the trip ends.
	 */
	private void storeTrip() {
		Trip.saveTrip(getThis(), trip);
		PreferencesManager.saveBooleanToSharedPreferences(getThis(),
				Constants.SP_TRIP_LADY, lady);
		PreferencesManager.saveStringToSharedPreferences(getThis(),
				Constants.SP_TRIP_NAME, name);
		PreferencesManager.saveStringToSharedPreferences(getThis(),
				Constants.SP_TRIP_PHONE, phone);
		PreferencesManager.saveStringToSharedPreferences(getThis(),
				Constants.SP_TRIP_TOTAL_PRICE, trip.getPriceTotal() + "");
	}

	/**
	 * Fills the header and pins for the current mode. Before boarding it shows the client's name
	 * and phone from the extras with the pickup pin; after boarding it shows the stored user's
	 * details with the destination pin.
	 */
	private void setup() {
		User mUser = User.getStoredUser(this);
		txtName.setText(isClientIn ? mUser.getFulName() : name);
		txtNameArabic.setText(isClientIn ? mUser.getFulNameArabic() : "");
		txtPhone.setText(isClientIn ? mUser.getPhone() : phone);
		txtAddress.setText(!isClientIn ? trip.getPickupAddress() : trip.getDestinationAddress());
		txtTitle.setText(!isClientIn ? trip.getPickupTitle() : trip.getDestinationTitle());
		txtPrice.setText(Utils.formating(trip.getPriceTotal()));
		// Only the lady case changes the picture; otherwise the layout's default stays.
		if (lady) {
			imgProfil.setImageDrawable(getResources().getDrawable(R.drawable.femme));
		}
        txtPrivateCar.setVisibility(trip.isPrivateCar() ? View.VISIBLE : View.GONE);
        txtPrepaid.setVisibility(trip.isPrePaid() ? View.VISIBLE : View.GONE);
		updateMyMarker();
		if (isClientIn) {
			Log.e("isClientIn oui");
			if (pickupMarker != null) {
				pickupMarker.remove();
			}
			// A destination with either coordinate at 0 counts as absent: (0, 7.5) gets no pin, so
			// updateMyMarker() also leaves it out of the camera bounds.
			if (trip.getDestination().latitude != 0 && trip.getDestination().longitude != 0) {
				destinationMarker = googleMap.addMarker(new MarkerOptions()
						.position(trip.getDestination()).snippet(trip.getDestinationTitle())
						.title(trip.getDestinationAddress())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinposition)));
			}
		} else {
			Log.e("isClientIn non");
			pickupMarker = googleMap.addMarker(new MarkerOptions().position(trip.getPickup())
					.snippet(trip.getPickupTitle()).title(trip.getPickupAddress())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinclient)));
		}
	}

	/**
	 * Hides one panel at once and shows the other after 10000 ms; the parameter, not the field of
	 * the same name, decides which.
	 */
	private void showActionButtons(boolean isClientIn) {
		if (isClientIn) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					lytEnd.setVisibility(LinearLayout.VISIBLE);
				}
			}, 10000);

			lytRoad.setVisibility(LinearLayout.GONE);
		} else {
			lytEnd.setVisibility(LinearLayout.GONE);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					lytRoad.setVisibility(LinearLayout.VISIBLE);
				}
			}, 10000);
		}
	}

	/**
	 * Replaces the driver's pin, redraws the target pin for the current mode and fits the camera
	 * around them.
	 */
	private void updateMyMarker() {
		if (myMarker != null) {
			myMarker.remove();
		}
		myMarker = googleMap.addMarker(new MarkerOptions().position(getLatLng())
				.title(getString(R.string.pending_my_position))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pintaxi)));

		// myMarker is always added to the builder below, so build() always has at least one point.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// The pickup pin is redrawn only if one was drawn before; setup() draws the first one.
		if (!isClientIn && pickupMarker != null) {
			pickupMarker.remove();
			pickupMarker = googleMap.addMarker(new MarkerOptions().position(trip.getPickup())
					.snippet(trip.getPickupTitle()).title(trip.getPickupAddress())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinclient)));
			builder.include(pickupMarker.getPosition());
		}
		if (isClientIn && destinationMarker != null && trip.getDestination().latitude != 0
				&& trip.getDestination().longitude != 0) {
			lytDirections.setVisibility(TextView.VISIBLE);
			lytdistanceTemps.setVisibility(TextView.VISIBLE);
			imgWaze.setVisibility(TextView.VISIBLE);
			destinationMarker.remove();
			destinationMarker = googleMap.addMarker(new MarkerOptions()
					.position(trip.getDestination()).snippet(trip.getDestinationTitle())
					.title(trip.getDestinationAddress())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinposition)));
			builder.include(destinationMarker.getPosition());
		} else if (BuildConfig.FLAVOR.equals("budget")) {
			lytDirections.setVisibility(TextView.GONE);
			lytdistanceTemps.setVisibility(TextView.GONE);
			imgWaze.setVisibility(TextView.GONE);
		}
		builder.include(myMarker.getPosition());
		LatLngBounds bounds = builder.build();
		// Frames the points in a 210 by 210 pixel area with no extra padding, not in the full map
		// view.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 210, 210, 0);
		googleMap.moveCamera(cameraUpdate);
		googleMap.animateCamera(cameraUpdate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_sliding:
			lytDetails.setVisibility(lytDetails.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			break;
		case R.id.logo:
			lytDetails.setVisibility(lytDetails.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			break;
		case R.id.img_location:
			zoomAt(getLatLng());
			break;
		case R.id.img_satelite:
			toggleMap();
			break;
		// Tapping the offline banner closes the main and services screens held in Constants and
		// this one, then restarts from the splash screen.
		case R.id.lyt_connexion:
			if (Constants.mainActivity != null) {
				Constants.mainActivity.finish();
			}
			if (Constants.servicesActivity != null) {
				Constants.servicesActivity.finish();
			}
			finish();
			startActivity(new Intent(this, SplashActivity.class));
			break;
		case R.id.txt_number:
			Utils.call(this, phone);
			break;
		case R.id.img_waze:
			navigateWithWaze();
			break;
		case R.id.btnSenTripPrice:

			// Combines the five picker_* values into the final price; a wheel the driver never
			// moved contributes the value last stored for it.
			finalPriceEnteredByDriver = (float) Utils.getNumberPickerValues(picker_mille,
					picker_cent, picker_dix, picker_un, picker_centime);

			Log.d("finalPrice : " + finalPriceEnteredByDriver);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new TripFinishedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new TripFinishedTask().execute();
			}
			break;
		case R.id.img_call:
			Utils.call(this, phone);
			break;
		case R.id.btn_end:
			// Switches to price entry by hiding the map and end controls and showing the price
			// panel. In budget builds the wheels start at the meter price split by the Utils
			// helpers. Stopping the meter here freezes the figures that TripFinishedTask later
			// reports.
			findViewById(R.id.btn_end).setVisibility(View.GONE);
			lytDirections.setVisibility(TextView.GONE);
			lytEnd.setVisibility(View.GONE);
			lytMap.setVisibility(View.GONE);
			lytFinalPrice.setVisibility(View.VISIBLE);
			lytDetails.setVisibility(View.VISIBLE);
			if (BuildConfig.FLAVOR.equals("budget")) {
				numberPicker_mille.setValue(Utils.getMille(taxiMeter.getPrice()));
				numberPicker_cent.setValue(Utils.getCent(taxiMeter.getPrice()));
				numberPicker_dix.setValue(Utils.getDix(taxiMeter.getPrice()));
				numberPicker_un.setValue(Utils.getUn(taxiMeter.getPrice()));
				numberPicker_centime.setValue(Utils.getCentime(taxiMeter.getPrice()));
				lytMeterValues.setVisibility(View.GONE);
			}
			taxiMeter.stop();
			handlerMeter.removeCallbacks(updateUIRunnable);
			break;
		case R.id.btn_notShow:
			clientNoShow();
			break;
		case R.id.btn_in:
			clientIn();
			break;
		default:
			break;
		}
	}

	private void navigateWithWaze() {
		try {
			double lat;
			double lng;
			if (trip.isTraverIn()) {
				lat = trip.getDestinationLatitude();
				lng = trip.getDestinationLongitude();
			} else {
				lat = trip.getPickupLatitude();
				lng = trip.getPickupLongitude();
			}
			String url = "waze://?ll=" + lat + "," + lng + "&navigate=yes";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ "com.waze"));
			startActivity(intent);
		}
	}

	/**
	 * Left empty so the back key never leaves a trip in progress; the screen closes only through
	 * its own actions.
	 */
	@Override
	public void onBackPressed() {
	}

	private void toggleMap() {
		if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_normal));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_active));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}

	/**
	 * Zoom level 18 gives a close street-level view around the point.
	 */
	private void zoomAt(LatLng location) {
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(location, 18);
		googleMap.animateCamera(mUpdate);
	}

	/**
	 * Marks the client as aboard: it starts the meter and its readout, switches the panels, header
	 * and pins to the destination, and tells the server.
	 */
	private void clientIn() {
		taxiMeter.start();
		// The first readout runs at once, and updateUIRunnable then repeats every 4000 ms on
		// handlerMeter.
		handler.post(updateUIRunnable);
		if (BuildConfig.FLAVOR.equals("budget")) {
			lytMeterValues.setVisibility(View.VISIBLE);
		}
		isClientIn = true;
		// Persisted so that init() on a later start hides the client panel.
		PreferencesManager.saveBooleanToSharedPreferences(getThis(),
				Constants.SP_TRIP_TRAVELER_IN, true);
		lytRoad.setVisibility(LinearLayout.GONE);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				lytEnd.setVisibility(LinearLayout.VISIBLE);
			}
		}, 10000);
		txtAddress.setText(trip.getDestinationAddress());
		txtTitle.setText(trip.getDestinationTitle());
		User mUser = User.getStoredUser(this);
		txtName.setText(mUser.getFulName());
		txtNameArabic.setText(mUser.getFulNameArabic());
		txtPhone.setText(mUser.getPhone());

		// clear() also removes the pickup pin, so the remove() after it only affects a marker
		// already gone from the map.
		googleMap.clear();
		if (pickupMarker != null) {
			pickupMarker.remove();
		}

		// Unlike setup(), this adds the pin for any non-null destination, including coordinates of
		// 0.
		if (trip.getDestination() != null) {
			destinationMarker = googleMap.addMarker(new MarkerOptions()
					.position(trip.getDestination()).title(trip.getDestinationAddress())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinposition)));
		}
		lyt_driverOrClientInfo.setVisibility(View.GONE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new TravelerInCarTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new TravelerInCarTask().execute();
		}
	}

	/**
	 * Runs on the default serial executor, unlike the other tasks started here.
	 */
	private void clientNoShow() {
		new TravelerNoShowTask().execute();
	}

	/**
	 * Returns the activity for anonymous classes, where this refers to the inner object.
	 */
	private Activity getThis() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Checked again on each resume, so a device that has lost Play services shows the dialog
        // or closes the screen.
        checkPlayServices();
		LocalBroadcastManager.getInstance(this).registerReceiver(RoadBroadcastReceiver,
				new IntentFilter(Constants.BROAD_CAST_ROAD));
		LocalBroadcastManager.getInstance(this).registerReceiver(OpsActionBroadcastReceiver,
				new IntentFilter(Constants.BROAD_CAST_OPS));
		// Only hides the banner; while offline it keeps the visibility the connectivity receiver,
		// registered for the screen's whole life, gave it.
		if (Utils.isOnline(getThis())) {
            findViewById(R.id.lyt_connexion).setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RoadBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(OpsActionBroadcastReceiver);
    }

	/**
	 * However the screen closes, its map refresh, meter readout and connectivity receiver end with
	 * it; the meter itself goes on for a screen that recovers the trip.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		handlerMeter.removeCallbacks(updateUIRunnable);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ConnexionBroadcastReceiver);
		soundPool.release();
	}

	/**
	 * Any dialog already showing is closed first, so only one is up at a time. It cannot be
	 * dismissed with back; confirming closes the screen and stops the map refresh and, with the
	 * client aboard, the meter.
	 */
	public void showCancelDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(final Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_cancel);
				playSound();
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// A client aboard started the meter; it ends with the trip.
						if (isClientIn)
							taxiMeter.stop();
						finish();
						handler.removeCallbacksAndMessages(null);
					}
				});
			}
		};
		mDialog.setCancelable(false);
		mDialog.show();
	}

	/**
	 * Same layout, sound and closing behaviour as showCancelDialog; only the broadcast key that
	 * triggers it differs.
	 */
	public void showReassignedDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(final Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_cancel);
				playSound();
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// A client aboard started the meter; it ends with the trip.
						if (isClientIn)
							taxiMeter.stop();
						finish();
						handler.removeCallbacksAndMessages(null);
					}
				});
			}
		};
		mDialog.setCancelable(false);
		mDialog.show();
	}

    /**
     * Builds a new LatLng from the last fix on each call; it is (0, 0) before any fix.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Receives fixes at most every 500 ms and after 1 m of movement; before the map is ready it
     * only stores the position.
     */
    @Override
    public void onLocationChanged(Location location) {

        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

        latitude = position.latitude;
        longitude = position.longitude;
        Log.w("map location : " + latitude + " / " + longitude);
        if (googleMap != null) {
            updateMyMarker();
        }
    }

	/**
	 * Sets up the Google API client and the location request
	 */
	private void initLocation() {
		// When Play services are missing, no client or request is built, so onStart skips
		// connecting and no fixes arrive.
		if (checkPlayServices()) {
			// Building the GoogleApi client
			buildGoogleApiClient();
			createLocationRequest();
		}
	}

	/**
	 * Method to verify google play services on the device
	 */
	private boolean checkPlayServices() {
		// Returns false both when the user is offered a resolution dialog and when the device is
		// unsupported and the screen closes.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Toast.makeText(getApplicationContext(), "This device is not supported.",
						Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers this activity for connection callbacks; onStart connects the client and
	 * onConnected starts the updates.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	/**
	 * Asks for high-accuracy fixes every 500 ms, at most every 500 ms, and only after at least 1 m
	 * of movement.
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Null when Play services were unavailable at creation, in which case there is nothing to
		// connect.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnecting stops the location updates while the screen is hidden; onStart reconnects
		// and onConnected requests them again.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	protected void startLocationUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
				this);
	}

	protected void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w("Connection failed: " + "ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates can only be requested on a connected client, so they start here, again after
		// each reconnect.
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once; onConnected then restarts the updates.
		mGoogleApiClient.connect();
	}

	/**
	 * Sends the driver's price with the meter's total time, waiting time, distance and price.
	 * Whatever the server answers, it then clears the stored trip, zeroes the pickup in UserData
	 * and returns to MainActivity.
	 */
	private class TripFinishedTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getThis(), getString(R.string.road_loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return Services.tripFinished(getThis(), User.getStoredUser(getThis()), trip,
					finalPriceEnteredByDriver, taxiMeter.getTotalTime(),
					taxiMeter.getWaitingTime(), taxiMeter.getDistance(), taxiMeter.getPrice());
		}

		@Override
		protected void onPostExecute(Boolean result) {
            if (progress != null && progress.isShowing()) {
				Log.d("onPost finished trip");
			}
			progress.dismiss();
            // Ends the refresh loop, so no location report goes out after the trip is cleared.
            handler.removeCallbacks(runnable);
            handler.removeCallbacksAndMessages(null);
            Trip.clearTrip(getThis());
            UserData.data(getThis()).putDouble("currentTripPickupLat", 0);
            UserData.data(getThis()).putDouble("currentTripPickupLng", 0);
            startActivity(new Intent(getThis(), MainActivity.class));
			finish();
		}

	}

	/**
	 * Reports the absent client, then, whatever the answer, clears the stored trip and closes the
	 * screen with its refresh loop.
	 */
	private class TravelerNoShowTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getThis(), getString(R.string.road_loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return Services.travelerNoShowCar(getThis(), User.getStoredUser(getThis()), trip);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			Trip.clearTrip(getThis());
			finish();
			handler.removeCallbacksAndMessages(null);
		}

	}

	/**
	 * Tells the server the client is aboard; the answer only closes the loader.
	 */
	private class TravelerInCarTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getThis(), getString(R.string.road_loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return Services.travelerInCar(getThis(), User.getStoredUser(getThis()), trip);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}
	}

	/**
	 * Sends the last fix and the meter figures with the user's status; a stored status of -1 is
	 * sent as Constants.STATUS_AVAILABLE, any other value as it is.
	 */
	private class UpdateLocationTask extends AsyncTask<Void, Void, Trip> {

		@Override
		protected Trip doInBackground(Void... params) {
			User mUser = User.getStoredUser(getThis());
			int status = PreferencesManager.readIntegerFromSharedPreferences(getThis(),
					Constants.SP_USER_STATUS);
			if (status == -1) {
				status = Constants.STATUS_AVAILABLE;
			}

			return Services.updateLocation(getThis(), mUser, status, latitude, longitude,
					taxiMeter.getTotalTime(), taxiMeter.getWaitingTime(), taxiMeter.getDistance(),
					taxiMeter.getPrice());
		}
	}
}

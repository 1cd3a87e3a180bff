/*
 * Presents an incoming trip offer to the driver and lets them accept or refuse it before a
 * countdown closes the screen. On creation it reads the stored current-trip JSON. For non-tourism
 * trips it also takes a Trip from the intent, binds the offer views and starts a timer whose
 * length in seconds comes from preferences. Each resume fills the views and redraws the taxi,
 * pickup and destination markers once the map is ready, while a location listener keeps the
 * latitude/longitude fields and the taxi marker current. Accepting posts the trip in the
 * background and on success hands it to TripProgressActivity; refusing either refuses outright or
 * marks the driver busy for a chosen number of minutes, then closes the screen.
 */
package ma.itaxi.android.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import ma.itaxi.driver.android.views.MyButton;
import ma.itaxi.driver.android.views.MyTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingActivity extends FragmentActivity implements View.OnClickListener {

	private ImageView imgSatelite, imgPassengerOne, imgPassengerTwo, imgPassengerTree;
	private MyTextView txtCountDown, txtPickupTitle, txtPickupAddress, txtDestinationTitle, txtDestinationAddress,
			txtDuration, txtDistance, txtPriceITaxi, txtPriceDriver, txtPriceTotal;
	private ProgressBar progressBar;
	private SoundPool soundPool;
	private int soundID;
	/**
	 * Set only by the SoundPool load callback; playSound does nothing until it is true.
	 */
	private boolean loaded;
	private Dialog mDialog;
	private Trip trip;
	private Marker myMarker;
	private GoogleMap googleMap;
	/**
	 * Last location fix from the map listener; both stay 0.0 until the first fix arrives.
	 */
	public double latitude, longitude;
	private MyCountDownTimer countDownTimer;
	/**
	 * Set to true when the countdown starts and to false when it runs out.
	 */
	private boolean timeUp;
	/**
	 * Length of the offer countdown in seconds, also used as the progress bar maximum.
	 */
	private int tripResponse;
	private TextView txtPrivateCar, txtPrepaid;
	LinearLayout lytPetitTaxiButtons, lytTourismButtons;
	LinearLayout lytPetitTaxiTrip, lytTourismTrip;
	TextView lblTourismPickupReference, lblTourismPickupAddress, lblTourismDestinationReference,
			lblTourismDestinationAddress;
	/**
	 * Current trip as stored in UserData; only its isTourismTrip flag is read here.
	 */
	private JSONObject jTrip;
	private LinearLayout lytTo; 

	// *** Broadcast receiver for OPS (Operation Actions Events) ***
	private BroadcastReceiver OpsActionBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			String ops_action = bundle.getString("ops_action");
			// A restart request closes this offer screen and reopens the app from the splash
			// screen.
			if (Utils.check(ops_action) && ops_action.equals(Constants.GCM_RESTART_APP)) {
				finish();
				startActivity(new Intent(getThis(), SplashActivity.class));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set forcedOrientation programmatically
			if (getResources().getString(R.string.forcedOrientation).equalsIgnoreCase("portrait"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (getResources().getString(R.string.forcedOrientation).equalsIgnoreCase("landscape")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		setContentView(R.layout.activity_pending);
		init();
		lytTo.setVisibility(View.VISIBLE);
	}

	private void init() {
		// optBoolean yields false when isTourismTrip is absent, so such trips take the standard
		// branch below.
		jTrip = UserData.data(PendingActivity.this).getJObj("currentTrip");
		// onCreate shows lytTo for both kinds of trip.
		lytTo = (LinearLayout) findViewById(R.id.lytTo);

		// The tourism branch never sets trip, so setup returns at once for it and no countdown is
		// created.
		if (jTrip.optBoolean("isTourismTrip")) {
			initSound();

			lblTourismPickupReference = (TextView) findViewById(R.id.lblTourismPickupReference);
			lblTourismPickupAddress = (TextView) findViewById(R.id.lblTourismPickupAddress);
			lblTourismDestinationReference = (TextView) findViewById(R.id.lblTourismDestinationReference);
			lblTourismDestinationAddress = (TextView) findViewById(R.id.lblTourismDestinationAddress);

		} else {
			initSound();
			initTripResponse();

			// Without a "trip" extra, trip stays null and setup leaves the offer views empty.
			if (getIntent().hasExtra("trip")) {
				trip = (Trip) getIntent().getExtras().get("trip");
			}

			imgPassengerOne = (ImageView) findViewById(R.id.img_passenger_one);
			imgPassengerTwo = (ImageView) findViewById(R.id.img_passenger_two);
			imgPassengerTree = (ImageView) findViewById(R.id.img_passenger_tree);
			imgSatelite = (ImageView) findViewById(R.id.img_satelite);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			txtPickupTitle = (MyTextView) findViewById(R.id.txt_pickup_title);
			txtPickupAddress = (MyTextView) findViewById(R.id.txt_pickup_adress);
			txtDestinationTitle = (MyTextView) findViewById(R.id.txt_destination_title);
			txtDestinationAddress = (MyTextView) findViewById(R.id.txt_destination_adress);
			txtCountDown = (MyTextView) findViewById(R.id.txt_countdown);
			txtPriceITaxi = (MyTextView) findViewById(R.id.txt_price_itaxi);
			txtPriceDriver = (MyTextView) findViewById(R.id.txt_price_driver);
			txtPriceTotal = (MyTextView) findViewById(R.id.txt_price_total);
			txtDuration = (MyTextView) findViewById(R.id.txt_duration);
			txtDistance = (MyTextView) findViewById(R.id.txt_distance);
			txtPrivateCar = (TextView) findViewById(R.id.txt_privatecar);
			txtPrepaid = (TextView) findViewById(R.id.txt_prepaid);
			timeUp = true;

			findViewById(R.id.btn_accept).setOnClickListener(this);
			findViewById(R.id.btn_decline).setOnClickListener(this);
			findViewById(R.id.img_location).setOnClickListener(this);
			imgSatelite.setOnClickListener(this);
			txtPickupAddress.setOnClickListener(this);
			txtDestinationAddress.setOnClickListener(this);
			txtPickupTitle.setOnClickListener(this);
			txtDestinationTitle.setOnClickListener(this);

			// With a stored value of 30, the bar max is 30 and the timer runs 30000 ms, ticking
			// each 1000 ms.
			progressBar.setMax(tripResponse);
			countDownTimer = new MyCountDownTimer(tripResponse * 1000, 1000);
			countDownTimer.start();
		}

		// A second map request is made in onResume; either callback may be the one that stores
		// googleMap.
		SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.map_pending));
		fragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				googleMap.setMyLocationEnabled(true);
				// Each fix updates the shared latitude/longitude fields that getLatLng and the
				// location button read.
				googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

					@Override
					public void onMyLocationChange(Location myLocation) {
						LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
						latitude = latLng.latitude;
						longitude = latLng.longitude;

						Log.w("location : " + latitude + " / " + longitude);

						// The old taxi marker is removed so only one taxi pin shows at a time.
						if (myMarker != null)
							myMarker.remove();
						myMarker = addMarker(latLng, getString(R.string.pending_taxi),
								R.string.pending_my_position, R.drawable.pintaxi);
					}
				});
			}
		});

	}

	private void initSound() {
		// Makes the hardware volume keys act on the same music stream the alert plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load the sound
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// The alert plays once, as soon as the sample has finished loading.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
				playSound();
			}
		});
		// The returned id is what playSound passes to SoundPool.play.
		soundID = soundPool.load(this, R.raw.soft_tone, 1);
	}

	private void playSound() {
		if (loaded) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// The stream's maximum volume index is passed as both the left and right volume.
			float volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			soundPool.play(soundID, volume, volume, 1, 0, 1f);
			Log.e("Played sound");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the map is already available the offer is drawn at once; otherwise setup waits for
		// the map callback.
		if (googleMap != null)
			setup();
		else {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_pending))
					.getMapAsync(new OnMapReadyCallback() {

						@Override
						public void onMapReady(GoogleMap map) {
							googleMap = map;
							setup();
						}
					});
		}
		// listen for ops actions
		LocalBroadcastManager.getInstance(this).registerReceiver(OpsActionBroadcastReceiver,
				new IntentFilter(Constants.BROAD_CAST_OPS));
	}

	private void initTripResponse() {
		// A stored value of zero or less, including an unset preference, falls back to
		// Constants.FREQUENCY_ON_TRIP_RESPONSE.
		int code = PreferencesManager.readIntegerFromSharedPreferences(getThis(),
				Constants.SP_PARAMS_ON_TRIP_RESPONSE);
		code = code > 0 ? code : Constants.FREQUENCY_ON_TRIP_RESPONSE;
		this.tripResponse = code;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_location:
			zoomAt(getLatLng());
			break;
		case R.id.img_satelite:
			toggleMap();
			break;
		case R.id.txt_pickup_title:
			zoomAt(trip.getPickup());
			break;
		case R.id.txt_pickup_adress:
			zoomAt(trip.getPickup());
			break;
		case R.id.txt_destination_title:
			zoomAt(trip.getDestination());
			break;
		case R.id.txt_destination_adress:
			zoomAt(trip.getDestination());
			break;
		case R.id.btn_decline:
			// Only the itaxi flavor asks for a reason; other flavors refuse outright with delay
			// -1.
			if (BuildConfig.FLAVOR.equals("itaxi"))
			     showRefuseDialog();
			else
			{
				// From Honeycomb on, the thread pool executor lets this task run alongside other
				// AsyncTasks instead of queuing behind them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			           new RefuseTripTask(-1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					   new RefuseTripTask(-1).execute();
					
			}
			break;
		case R.id.btn_accept:
			
			     // The accept request runs off the UI thread; the screen stays open until the
			     // response arrives.
			     lytTo.setVisibility(View.VISIBLE);
	            
			     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		             new AcceptTripTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        else
			         new AcceptTripTask().execute();
			
			break;
		}
	}

	private void setup() {
		// Guards both the tourism path and a missing trip extra, since the offer views are bound
		// only when a Trip was read.
		if (trip == null)
			return;
		txtPickupTitle.setText(trip.getPickupTitle());
		txtPickupAddress.setText(trip.getPickupAddress());
		txtDestinationTitle.setText(trip.getDestinationTitle());
		txtDestinationAddress.setText(trip.getDestinationAddress());
		txtPriceTotal.setText(Utils.formating(trip.getPriceTotal()));
		txtPriceITaxi.setText(Utils.formating(trip.getPriceITaxi()));
		txtPriceDriver.setText(Utils.formating(trip.getPriceDriver()));
		setPassengers(trip.getPassengers());
		// Private-car and prepaid badges are shown only when the trip carries those flags.
		txtPrivateCar.setVisibility(trip.isPrivateCar() ? View.VISIBLE : View.GONE);
		txtPrepaid.setVisibility(trip.isPrePaid() ? View.VISIBLE : View.GONE);
		
		
		// Uses the last fix, which is (0, 0) if no location has arrived yet. The markers of an
		// earlier resume or fix are cleared first.
		googleMap.clear();
		myMarker = addMarker(getLatLng(), getString(R.string.pending_taxi), R.string.pending_my_position,
				R.drawable.pintaxi);
		Marker pickup = addMarker(trip.getPickup(), trip.getPickupAddress(), R.string.pending_txt_pickup,
				R.drawable.pinclient);
		Marker destination = addMarker(trip.getDestination(), trip.getDestinationAddress(),
				R.string.pending_txt_destination, R.drawable.pinposition);

		// The camera frames pickup and destination only; the taxi marker may lie outside the view.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(pickup.getPosition());
		builder.include(destination.getPosition());
		LatLngBounds bounds = builder.build();
		// This overload fits the bounds into a 220 by 220 pixel area with zero padding.
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 220, 220, 0);
		googleMap.moveCamera(cu);
		googleMap.animateCamera(cu);

		// The route from pickup to destination is requested, and the distance and duration views
		// are handed to the Navigator.
		Navigator navigator = new Navigator(googleMap, pickup.getPosition(), destination.getPosition());
		navigator.findDirections(false, txtDistance, txtDuration, false);
	}

	private Marker addMarker(LatLng latlng, String title, int text, int resId) {
		// The resource string becomes the marker title and the title argument becomes its snippet.
		return googleMap.addMarker(new MarkerOptions().position(latlng).title(getString(text)).snippet(title)
				.icon(BitmapDescriptorFactory.fromResource(resId)));
	}

	private void toggleMap() {
		// The map type and the button icon switch together, so the active icon marks satellite
		// view.
		if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_normal));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_active));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}

	private void zoomAt(LatLng latLng) {
		// Zoom level 18 is used for every tap target: taxi, pickup or destination.
		final CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 18f);
		googleMap.animateCamera(mUpdate);
	}

	private void setCountdown(int progress) {
		progressBar.setProgress(progress);
	}

	private void setPassengers(int passengers) {
		// Thresholds are cumulative: 2 passengers lights the first two icons; anything above 3
		// still lights only three.
		if (passengers > 0)
			imgPassengerOne.setImageDrawable(getResources().getDrawable(R.drawable.user_active));
		if (passengers > 1)
			imgPassengerTwo.setImageDrawable(getResources().getDrawable(R.drawable.user_active));
		if (passengers > 2)
			imgPassengerTree.setImageDrawable(getResources().getDrawable(R.drawable.user_active));
	}

	/**
	 * Drives the progress bar once per second and closes the offer when the time runs out.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// Any open refuse or error dialog is dismissed before the activity finishes.
			Log.e("time's up");
			setCountdown(0);
			timeUp = false;
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 29500 ms left shows as 29.
			int secondsLeft = (int) (millisUntilFinished / 1000);
			setCountdown(secondsLeft);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly; it asks for a refusal reason instead.
		showRefuseDialog();
	}

	/**
	 * Gives anonymous and inner classes the activity, where plain this would refer to the inner
	 * instance.
	 */
	private Activity getThis() {
		return this;
	}

	private void startRoad(String tripOwnerName, boolean tripOwnerHasSusc, String tripOwnerPhoneNumber) {
		// Hands the accepted trip and the owner details from the accept response to the trip
		// progress screen, then closes this offer.
		Intent mIntent = new Intent(this, TripProgressActivity.class);
		// The boolean parameter is stored under the "lady" key read by the next screen.
		mIntent.putExtra("lady", tripOwnerHasSusc);
		mIntent.putExtra("name", tripOwnerName);
		mIntent.putExtra("phone", tripOwnerPhoneNumber);
		mIntent.putExtra("trip", trip);
		startActivity(mIntent);
		finish();
	}

	private void showRefuseDialog() {
		// Only one dialog is kept in mDialog, so any visible one is closed before it is replaced.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();

				// A tap that matches no reason button keeps -1 and so refuses the trip.
				int delay = -1;
				switch (v.getId()) {
				case R.id.btn_motif_1:
					delay = -1; // -1 means driver refuse it
					break;
				case R.id.btn_motif_2:
					delay = 2;
					break;
				case R.id.btn_motif_3:
					delay = 5;
					break;
				case R.id.btn_motif_4:
					delay = 10;
					break;
				}
				// Each reason button dismisses the dialog, then refuses or delays the trip with
				// the chosen minutes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new RefuseTripTask(delay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
				new RefuseTripTask(delay).execute();
			}
		};

		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(final Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_busy);
				findViewById(R.id.btn_motif_1).setOnClickListener(mOnClickListener);
				findViewById(R.id.btn_motif_2).setOnClickListener(mOnClickListener);
				findViewById(R.id.btn_motif_3).setOnClickListener(mOnClickListener);
				findViewById(R.id.btn_motif_4).setOnClickListener(mOnClickListener);
				// Tapping the container around the buttons dismisses the dialog without refusing.
				findViewById(R.id.lyt_container).setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});

			}
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	public void showErrorDialog(final String message) {
		// Replaces any visible dialog; confirming the error closes the whole offer screen.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(final Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_error_login);
				((MyButton) findViewById(R.id.btn_message)).setText(message);
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						mDialog.dismiss();
						finish();
					}
				});
			}
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private class AcceptTripTask extends AsyncTask<Void, Void, JSONObject> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// The loader is built on the UI thread before the request starts and is dismissed in
			// onPostExecute.
			progress = Utils.getLoader(getThis(), getString(R.string.pending_loading));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Uses the stored user and the Trip read from the intent.
			return Services.acceptTrip(getThis(), User.getStoredUser(getThis()), trip);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (progress != null && progress.isShowing())
				progress.dismiss();
			try {
				// A null response leaves the screen open with the countdown still running.
				if (json != null) {
					if (json.has("ok") && json.getBoolean("ok")) {
						final String name = json.getString("firstName");
						final boolean lady = json.getBoolean("lady");
						final String phone = json.getString("phone");
						startRoad(name, lady, phone);
					} else {
						String message = "";
						// Reasons are tested in order: taken, then expired, else cancelled; a
						// missing key throws JSONException and no dialog is shown.
						if (json.getBoolean("taken"))
							message = getString(R.string.pending_trip_taken);
						else if (json.getBoolean("expired"))
							message = getString(R.string.pending_trip_expired);
						else
							message = getString(R.string.pending_trip_cancled);

						showErrorDialog(message);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class RefuseTripTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		private int delay;

		/**
		 * The loader is created when the task is constructed, which happens in click handlers on
		 * the UI thread.
		 */
		public RefuseTripTask(int delay) {
			this.delay = delay;
			progress = Utils.getLoader(getThis(), getString(R.string.pending_loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean resp = true;
			// Minus one refuses the trip; any other value is a delay in minutes.
			if (delay == -1) // driver refuse that trip
				resp = Services.refuseTrip(getThis(), User.getStoredUser(getThis()), trip);
			else { // driver wants to change a state
				// A 5 minute choice starts the status service with 5 * 60 * 1000 = 300000 ms and
				// stores the busy status before the server is told.
				Utils.startStatusService(getThis(), delay * 60 * 1000);
				PreferencesManager.saveIntegerToSharedPreferences(getThis(),
						Constants.SP_USER_STATUS, Constants.STATUS_BUSY);
				// change status and delay the trip at server side
				resp = Services.delayTrip(getThis(), User.getStoredUser(getThis()), trip, delay);
			}
			return resp;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progress != null && progress.isShowing())
				progress.dismiss();
			// The screen closes whatever the server answered.
			finish();
		}
	}

	/**
	 * Returns (0, 0) until the location listener has received a fix.
	 */
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	@Override
	public void onPause() {
		// The receiver is thus registered only while the screen is in the foreground, matching its
		// registration in onResume.
		super.onPause();
		// unregister to avoid leaking the receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(OpsActionBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen closed by accept or refuse must not be finished again by its countdown.
		if (countDownTimer != null)
			countDownTimer.cancel();
		// initSound runs on both trip paths, so the pool exists here.
		soundPool.release();
	}

}

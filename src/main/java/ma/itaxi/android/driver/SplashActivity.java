/*
 * Plays a start sound and, once it has loaded, waits Constants.SPLASH_DURATION on a background
 * thread before routing the driver. The order of checks is fixed: a stored trip resumes in
 * TripProgressActivity with its passenger details and saved total, otherwise a saved user id above
 * zero opens MainActivity and anything else opens LoginMACActivity. The SoundPool made in onCreate
 * is released in onDestroy.
 */
package ma.itaxi.android.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.PreferencesManager;

public class SplashActivity extends FragmentActivity {

	private TextView txt_test;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		txt_test = (TextView) findViewById(R.id.txt_test);
		// The test label is shown only in the "budget" build flavor.
		if (BuildConfig.FLAVOR.equals("budget"))
			txt_test.setVisibility(View.VISIBLE);
		else
			txt_test.setVisibility(View.GONE);

		initSound();
	}

	/**
	 * Created in initSound during onCreate, so it is set before onDestroy releases it.
	 */
	private SoundPool soundPool;
	/**
	 * Set by the load listener just before the delay task starts.
	 */
	private boolean loaded;
	private int soundID;

	@SuppressLint("NewApi")
	private void startApp() {
		if (loaded) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Play the start sound
			soundPool.play(soundID, volume, volume, 1, 0, 1f);
			Log.e("Played sound");
		}

		// tripRecovery() finishes the activity itself when it routes, so the normal routing runs
		// only when no trip is stored.
		if (!tripRecovery()) {
			if (isConnected()) {
				Intent mIntent = new Intent(this, MainActivity.class);
				startActivity(mIntent);
			} else {
				Intent mIntent = new Intent(this, LoginMACActivity.class);
				startActivity(mIntent);
			}
			finish();
		}
	}

	private void initSound() {

		// Hardware volume keys on this screen then adjust the music stream the sound plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Up to 10 simultaneous streams on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						loaded = true;
						// The delay starts only when the sound has finished loading, so navigation
						// is chained to this callback.
						SplashTask mSplashTask = new SplashTask();
						mSplashTask.execute();
					}
				});

		soundID = soundPool.load(this, R.raw.app_start, 1);
	}

	private boolean isConnected() {
		// A stored user id above zero counts as logged in.
		return (PreferencesManager.readIntegerFromSharedPreferences(this,
				Constants.SP_USER_ID) > 0);
	}

	private boolean tripRecovery() {
		Trip trip = Trip.getStoredTrip(SplashActivity.this);
		if (trip != null) {
			boolean lady = PreferencesManager.readBooleanFromSharedPreferences(
					SplashActivity.this, Constants.SP_TRIP_LADY);
			String name = PreferencesManager.readStringFromSharedPreferences(
					SplashActivity.this, Constants.SP_TRIP_NAME);
			String phone = PreferencesManager.readStringFromSharedPreferences(
					SplashActivity.this, Constants.SP_TRIP_PHONE);

			String price = PreferencesManager.readStringFromSharedPreferences(
					SplashActivity.this, Constants.SP_TRIP_TOTAL_PRICE);
			// The saved total is applied only when non-empty; text that is not a number makes
			// parseDouble throw.
			if (price != null && price.length() > 0)
				trip.setPriceTotal(Double.parseDouble(price));

			Intent mIntent = new Intent(SplashActivity.this,
					TripProgressActivity.class);

			mIntent.putExtra("trip", trip);
			mIntent.putExtra("lady", lady);
			mIntent.putExtra("name", name);
			mIntent.putExtra("phone", phone);
			// The "recover" flag tells TripProgressActivity the trip is being resumed rather than
			// started.
			mIntent.putExtra("recover", true);

			startActivity(mIntent);
			finish();
			// Returning true stops startApp from also opening the main or login screen.
			return true;
		} else
			return false;
	}

	private class SplashTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(Constants.SPLASH_DURATION);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A driver who left the splash screen during the delay is not taken further.
			if (!isFinishing())
				startApp();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

}

/*
 * Turns the readings broadcast by MetreService into a taxi fare. start() registers a receiver and
 * starts the service; each broadcast overwrites the waiting time, total time, distance, accuracy
 * and moving flag, and a broadcast flagged as the last location stops the service and unregisters.
 * getPrice() combines base fare, distance and waiting time with rates chosen by build flavor and
 * time of day, never going below a minimum fare.
 */
package ma.itaxi.android.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

import ma.itaxi.driver.android.services.MetreService;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;

public class TaxiMeter {

	private Intent meterServiceIntent;
	private MetreService service;
	private MetreService meterService;

	private int waitingTime;
	private int totalTime;
	private int distance;

	private float accuracy;
	private boolean isMoving;

	private double costPerKilometer;
	private double costPerMinuteStoppage;
	private double costBaseFare;
	private double costMinimum;

	/**
	 * Single shared instance; it keeps the context from the first getInstance call, and the
	 * receiver is registered on that context.
	 */
	private static TaxiMeter instance;
	private Context context;

	public static TaxiMeter getInstance(Context context) {
		if (instance == null)
			instance = new TaxiMeter(context);
		return instance;
	}

	private TaxiMeter(Context context) {
		this.context = context;

		// The "itaxi" flavor uses one set of rates and every other flavor uses the second set.
		if (BuildConfig.FLAVOR.equals("itaxi")) {
			costPerKilometer = 2.5;
			costPerMinuteStoppage = 0.2;
			costBaseFare = 2.0;
			costMinimum = 7.5;
		} else {
			costPerKilometer = 2.6;
			costPerMinuteStoppage = 0.011638888888888888;
			costBaseFare = 5.1;
			costMinimum = 5.1;
		}

		meterServiceIntent = new Intent(context, MetreService.class);
	}

	public void setMeterService(MetreService meterService) {
		this.meterService = meterService;
	}

	public boolean isMoving() {
		return isMoving;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public int getDistance() {
		return distance;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public int getWaitingTime() {
		return waitingTime;
	}

	public void start() {
		// Start the meter service and listen for its updates.
		Log.d("Starting Taxi Meter");
		try {
			// Unregistering first keeps a repeated start from registering the receiver twice; the
			// exception thrown when it was not registered is ignored.
			this.context.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
		}
		this.context.registerReceiver(broadcastReceiver, new IntentFilter(
				MetreService.BROADCAST_ACTION));
		this.context.startService(meterServiceIntent);
		reset();
	}

	private boolean isRunning() {
		// Only true once setMeterService has been called; start() does not set it, so stop()
		// depends on that call having happened.
		return meterService != null;
	}

	public void stop() {
		if (isRunning()) {
			// During a location blackout the service is asked to stop itself through
			// stopInBlackout instead of being stopped directly.
			if (meterService.isLocationBlackOut())
				meterService.stopInBlackout();
			else
				this.context.stopService(meterServiceIntent);
			reset();
			Log.d("Taxi Meter was stopped");
		} else {
			Log.e("Trying to stop TaxiMeter before it was started");
		}
	}

	private void reset() {
		waitingTime = 0;
		totalTime = 0;
		distance = 0;
	}

	public double getPrice() {
		double price = 0;
		if (BuildConfig.FLAVOR.equals("itaxi")) {
			// Example for "itaxi" with distance 4000 and waitingTime 300: 2.0 + 4 × 2.5 + 5 × 0.2
			// = 13.0, and 19.5 with the 1.5 night multiplier.
			price = costBaseFare + ((double) distance / 1000 * costPerKilometer)
					+ (((double) waitingTime / 60) * costPerMinuteStoppage);
			if (isNightPricing())
				price *= 1.5;
		} else {
			if (isNightPricing())
				costPerKilometer = 2.9;
			price = costBaseFare + ((double) distance / 1000 * costPerKilometer)
					+ (((double) waitingTime / 60) * costPerMinuteStoppage);
		}
		// Never below the minimum fare.
		return Math.max(price, costMinimum);
	}

	public boolean isNightPricing() {
		boolean answer;

		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);

		if (BuildConfig.FLAVOR.equals("itaxi")) {
			// The winter that holds the date runs from October 1 to April 30 of the next year.
			int winterEnd = c.get(Calendar.MONTH) >= Calendar.OCTOBER ? c.get(Calendar.YEAR) + 1 : c.get(Calendar.YEAR);
			Calendar startDate = Calendar.getInstance();
			startDate.set(winterEnd - 1, Calendar.OCTOBER, 1, 0, 0);

			Calendar endDate = Calendar.getInstance();
			endDate.set(winterEnd, Calendar.APRIL, 30, 23, 59);

			if (c.after(startDate) && c.before(endDate)) {
				// In winter, night runs from hour 20 through hour 5, so 20:15 in November is
				// night.
				if (h > 19 || h < 6) {
					answer = true;
				} else {
					answer = false;
				}
			} else {
				// Outside winter, night runs from hour 21 through hour 4, so 20:15 in July is day.
				if (h > 20 || h < 5) {
					answer = true;
				} else {
					answer = false;
				}
			}
		} else {
			boolean day;
			// Day is 06:00 up to 20:29; from 20:30 to 05:59 counts as night.
			if ((h >= 6 && h <= 20 && !(h == 20 && m >= 30)))
				day = true;
			else
				day = false;
			if (!day) {
				answer = true;
			} else {
				answer = false;
			}
		}
		return answer;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTripMeterValues(intent);
			boolean isLastLocation = intent.getBooleanExtra(Constants.ISLASTLOCATION,
					false);
			// The last-location broadcast ends the run; a later start() unregisters inside its try
			// block and registers again.
			if (isLastLocation) {
				context.stopService(meterServiceIntent);
				context.unregisterReceiver(broadcastReceiver);
			}
		}
	};

	private void updateTripMeterValues(Intent intent) {
		if (intent != null) {
			// Extras missing from a broadcast fall back to zero or false, replacing the previous
			// values.
			waitingTime = intent.getIntExtra("waitingTime", 0);
			totalTime = intent.getIntExtra("totalTime", 0);
			distance = intent.getIntExtra("distance", 0);
			accuracy = intent.getFloatExtra("accuracy", 0f);
			isMoving = intent.getBooleanExtra("isMoving", false);
		}
	}
}

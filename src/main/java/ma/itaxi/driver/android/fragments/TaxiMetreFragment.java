/*
 * Drives a taxi meter screen. Start saves the current location as the trip pickup, starts the
 * TaxiMeter and begins a loop that redraws the meter values every 4 seconds and appends a log row
 * each time. Stop ends the meter, clears the log, resets the display and zeroes the pickup. A
 * boolean saved in preferences records that a trip is running, so the Start button stays disabled
 * when the view is rebuilt. The meter object is fetched in onCreateView, and onViewCreated,
 * startMeter, stopMeter and the refresh loop all read from it.
 */
package ma.itaxi.driver.android.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ma.itaxi.android.driver.MainActivity;
import ma.itaxi.android.driver.R;
import ma.itaxi.android.driver.TaxiMeter;
import ma.itaxi.driver.android.services.MetreService;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.UserData;
import ma.itaxi.driver.android.views.MyTextView;

public class TaxiMetreFragment extends Fragment implements View.OnClickListener {

    private MyTextView txt_counter, txt_temps_arret, txt_duree, txt_distance, txt_ismoving, txt_diff_distance, txt_accuracy;
    private Intent intent;
    /**
     * Mirrors the START_CLICKED preference, which is read in onViewCreated and written by
     * startMeter and stopMeter.
     */
    private boolean startClicked;
    private Button btnStop, btnStart;
    private TaxiMeter taxiMeter;
    LinearLayout linearLayout_log;


    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // The meter must be set here because onViewCreated calls initValues, which reads from it.
        taxiMeter = TaxiMeter.getInstance(getActivity());
        return inflater.inflate(R.layout.fragment_taxi_metre, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        txt_counter = (MyTextView) view.findViewById(R.id.txt_counter);
        txt_temps_arret = (MyTextView) view.findViewById(R.id.txt_temps_arret);
        txt_duree = (MyTextView) view.findViewById(R.id.txt_duree);
        txt_distance = (MyTextView) view.findViewById(R.id.txt_distance);
        txt_ismoving = (MyTextView) view.findViewById(R.id.txt_ismoving);
        txt_diff_distance = (MyTextView) view.findViewById(R.id.txt_diff_distance);
        txt_accuracy = (MyTextView) view.findViewById(R.id.txt_accuracy);
        linearLayout_log = (LinearLayout) view.findViewById(R.id.lin_scroll);
        btnStart = (Button) view.findViewById(R.id.btnStart);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        intent = new Intent(getActivity(), MetreService.class);
        initValues();
        // If the flag is still set from an earlier session, Start stays disabled so a second trip
        // cannot be started on top of the running one.
        startClicked = PreferencesManager.readBooleanFromSharedPreferences(getActivity(), Constants.START_CLICKED);
        if (startClicked) {
            btnStart.setEnabled(false);
        }
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment, so the posted refresh runs on that thread and can update the views.
     */
    Handler handler = new Handler();
    // Refreshes the meter display every 4 seconds while the meter runs
    Runnable updateUIRunnable = new Runnable() {
        public void run() {
            updateUI();
            // The runnable reposts itself, so it keeps running until stopMeter or onDestroy
            // removes it.
            handler.postDelayed(this, 4000);
        }
    };



    public void startMeter() {

        // The pickup is saved before the meter starts, so the trip record holds the location at
        // the moment Start was pressed.
        Location location = ((MainActivity) getActivity()).getCurrentLocation();
        UserData.data(getActivity()).putDouble("currentTripPickupLat", location.getLatitude());
        UserData.data(getActivity()).putDouble("currentTripPickupLng", location.getLongitude());
        Log.d("Set the pickup location to the current location: " + location);

        taxiMeter.start();
        btnStart.setEnabled(false);
        // The running state is saved before the first refresh is posted, so a view rebuilt from
        // now on keeps Start disabled.
        PreferencesManager.saveBooleanToSharedPreferences(getActivity(), Constants.START_CLICKED, true);
        handler.post(updateUIRunnable);
    }

    public void stopMeter() {

        // Clearing the flag lets a rebuilt view enable Start again.
        PreferencesManager.saveBooleanToSharedPreferences(getActivity(), Constants.START_CLICKED, false);
        linearLayout_log.removeAllViews();
        btnStart.setEnabled(true);
        taxiMeter.stop();
        // This runs after taxiMeter.stop(), so the values shown are those the meter reports once
        // stopped.
        initValues();
        // The log was just emptied, so this call adds a single row holding the final values.
        updateUI();
        handler.removeCallbacks(updateUIRunnable);
        // Once the trip ends, the saved pickup coordinates are set back to 0.
        UserData.data(getActivity()).putDouble("currentTripPickupLat", 0D);
        UserData.data(getActivity()).putDouble("currentTripPickupLng", 0D);
    }


    /**
     * Only the waiting time, total time and distance come from the meter; the fare, moving flag,
     * distance difference and accuracy are shown as fixed zero placeholders.
     */
    public void initValues() {
        txt_temps_arret.setText(taxiMeter.getWaitingTime() + " s");
        txt_duree.setText(taxiMeter.getTotalTime() + " s");
        txt_distance.setText(taxiMeter.getDistance() + " m");
        txt_counter.setText("0.0 DH");
        txt_ismoving.setText("false");
        txt_diff_distance.setText("0 m");
        txt_accuracy.setText(" 0 ");
    }

    /**
     * Each call adds one row to the log, so it grows by one line every 4 seconds, for example 15
     * lines after a minute, until stopMeter clears it.
     */
    private void updateUI() {
        txt_temps_arret.setText(taxiMeter.getWaitingTime() + " s");
        txt_duree.setText(taxiMeter.getTotalTime() + " s");
        txt_distance.setText(taxiMeter.getDistance() + " m");
        txt_counter.setText("0.0 DH");
        txt_ismoving.setText(taxiMeter.isMoving() + "");
        // String.format uses the default locale, so the decimal separator can be a comma, for
        // example 3,50.
        txt_accuracy.setText(String.format("%.2f", taxiMeter.getAccuracy()));

        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tv = new TextView(getActivity());
        tv.setLayoutParams(lparams);
        tv.setText("Accuracy : " + String.format("%.2f", taxiMeter.getAccuracy()) + " distance : " + taxiMeter.getDistance() + " price : " + String.format("%.2f", taxiMeter.getPrice()));
        linearLayout_log.addView(tv);
    }


    @Override
    public void onClick(View v) {
        // Both buttons share this listener, and the clicked view's id decides which action runs.
        switch (v.getId()) {
            case R.id.btnStop:
                stopMeter();
                break;
            case R.id.btnStart:
                startMeter();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The refresh loop writes into this fragment's views, so it ends with the fragment.
        handler.removeCallbacks(updateUIRunnable);
    }


}

/*
 * Fetches a driving route between two fixed points and shows it. The constructor keeps the map and
 * the ends. findDirections runs an AsyncTask: its background step downloads the answer and reduces
 * it to the first leg of the first route, and its main-thread step writes that leg's texts and may
 * draw the route. Any failure is logged and changes nothing on screen, apart from what was already
 * written.
 */
package ma.itaxi.driver.android.map;

import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.Utils;
import ma.itaxi.driver.android.views.MyTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driving route between two points, from the directions service.
 */
public class Navigator {

    private final GoogleMap map;
    private final LatLng from;
    private final LatLng to;

    public Navigator(GoogleMap map, LatLng from, LatLng to) {
        this.map = map;
        this.from = from;
        this.to = to;
    }

    /**
     * Off the main thread asks for the route, then writes its distance and duration into the two
     * views and, with drawRoute, draws it on the map. Without an answer the views keep their text.
     * The first flag is not used: both callers pass false.
     */
    public void findDirections(boolean flag, final MyTextView distance, final MyTextView duration,
            final boolean drawRoute) {
        // The thread pool executor lets this run alongside other AsyncTasks instead of waiting in
        // the shared serial queue.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    // Locale.US keeps the decimal point a dot, so 33.5 is written 33.500000, never
                    // 33,500000 as a French locale would write it.
                    URL url = new URL(String.format(Locale.US, "%s%s?origin=%f,%f&destination=%f,%f&mode=driving",
                            Constants.DIRECTIONS_API_BASE, Constants.OUT_JSON, from.latitude, from.longitude,
                            to.latitude, to.longitude));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(Constants.WS_TIME_OUT);
                    connection.setReadTimeout(Constants.WS_TIME_OUT);
                    InputStream in = connection.getInputStream();
                    try {
                        // Only the first route's first leg is kept. An empty routes or legs array
                        // throws, and the catch turns that into null.
                        return new JSONObject(Utils.convertStreamToString(in)).getJSONArray("routes")
                                .getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                    } finally {
                        // The stream is closed even when reading or parsing fails.
                        in.close();
                    }
                } catch (Exception e) {
                    Log.e("directions: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject leg) {
                if (leg == null)
                    return;
                try {
                    distance.setText(leg.getJSONObject("distance").getString("text"));
                    duration.setText(leg.getJSONObject("duration").getString("text"));
                    if (drawRoute) {
                        JSONArray steps = leg.getJSONArray("steps");
                        // The line starts at the first step's start and adds each step's end, so 4
                        // steps give 5 points. Curves inside a step are not followed.
                        PolylineOptions route = new PolylineOptions().add(
                                latLng(steps.getJSONObject(0).getJSONObject("start_location")));
                        for (int i = 0; i < steps.length(); i++)
                            route.add(latLng(steps.getJSONObject(i).getJSONObject("end_location")));
                        map.addPolyline(route);
                    }
                } catch (JSONException e) {
                    // distance is set before duration and the route are read, so a leg missing a
                    // later key can still leave distance updated.
                    Log.e("directions: " + e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static LatLng latLng(JSONObject point) throws JSONException {
        return new LatLng(point.getDouble("lat"), point.getDouble("lng"));
    }
}

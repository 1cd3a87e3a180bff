/*
 * Sends a JSON request to the backend by HTTP POST and returns the parsed JSON reply. The endpoint
 * comes from UrlFactory, which picks the server base from stored settings. Each call builds a
 * fresh client with connect and read timeouts taken from Constants.WS_TIME_OUT. A 401 or 403 reply
 * also ends the session: it stops the status service, clears user, trip and stored settings, and
 * restarts at the splash screen. Any failure is caught and reported as a null return.
 */
package ma.itaxi.driver.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import ma.itaxi.android.driver.SplashActivity;
import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class iTaxiAPI {

	public static JSONObject GetJson(Context context, String action,
			JSONObject obj, boolean isServer_Mode_Prod) {
		String endpoint = UrlFactory.generateUrl(context, action);
		HttpParams parametres = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(parametres, Constants.WS_TIME_OUT);
		HttpConnectionParams.setSoTimeout(parametres, Constants.WS_TIME_OUT);
		HttpClient httpclient = new DefaultHttpClient(parametres);
		HttpPost httppost = new HttpPost(endpoint);
		JSONObject jsonObj = null;
		try {
			android.util.Log.w("ITAXI", "API call:");
			android.util.Log.w("ITAXI", endpoint);

			StringEntity se = new StringEntity(obj.toString());
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json; charset=UTF-8"));

			httppost.setHeader(new BasicHeader("User-Agent", "ANDROID_APP"));
			httppost.setHeader(new BasicHeader("Content-Type",
					"application/json; charset=UTF-8"));
			// The body sent is the UTF-8 bytes of obj.toString(); a null obj throws, and the call
			// then returns null.
			httppost.setEntity(new ByteArrayEntity(obj.toString().getBytes(
					"UTF8")));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			int status = response.getStatusLine().getStatusCode();

			// Session rejected by the server: clear local state and return to the splash screen
			if (status == HttpStatus.SC_UNAUTHORIZED
					|| status == HttpStatus.SC_FORBIDDEN) {

				// context must be an Activity in this branch, since it is cast, finished and used
				// to start the splash screen.
				String responseString = Utils.convertStreamToString(entity
						.getContent());

				Log.e("Server Response " + responseString);
				Utils.stopStatusService(context);

				User.clearSession(context);
				Trip.clearTrip(context);
				// Clearing UserData also resets SERVER_BACKEND_NEXT, so later requests use the
				// prod base.
				UserData.data(context).logout();
				PreferencesManager.removeFromSharedPreferences(context, Constants.SP_USER_STATUS);

				if (Constants.mainActivity != null)
					Constants.mainActivity.logout();

				((Activity) context).finish();
				context.startActivity(new Intent(context,
						SplashActivity.class));

			}
			if (entity != null) {
				InputStream instream = entity.getContent();
				StringBuilder result = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						instream));
				String line;
				// Lines are rejoined with the platform line separator before parsing; a body that
				// is not a JSON object throws and yields null.
				while ((line = rd.readLine()) != null) {
					result.append(line
							+ System.getProperty("line.separator"));
				}
				android.util.Log.w("ITAXI", "API call result: ");
				jsonObj = new JSONObject(result.toString());
				instream.close();
			}
		} catch (Exception err) {
			android.util.Log.e("Error", err.toString());
			// Callers must check for null, since timeouts, I/O errors and unparsable replies all
			// end here.
			jsonObj = null;
		} finally {
			// Closes the answer's stream and the connection, on every way out.
			httpclient.getConnectionManager().shutdown();
		}
		return jsonObj;
	}
}

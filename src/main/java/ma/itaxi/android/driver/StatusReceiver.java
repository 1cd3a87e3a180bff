/*
 * Handles a broadcast that ends the driver's timed status: it stops the status service, saves
 * "available" as the driver's status in preferences, sends that status to the server in the
 * background and announces it within the app. The preference is written before the local
 * broadcast, so listeners that read it already see the new value.
 */
package ma.itaxi.android.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.push.Push;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.Utils;

public class StatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("StatusReceiver");

		// Stop status service
		Utils.stopStatusService(context);

		PreferencesManager.saveIntegerToSharedPreferences(context,
				Constants.SP_USER_STATUS, Constants.STATUS_AVAILABLE);
		// The server call runs off the main thread; its result is not used.
		new ChangeStatusTask(context).execute();

		// Broadcast the new status locally
		Intent mIntent = new Intent(Constants.BROAD_CAST_STATUS);
		mIntent.putExtra("status", Constants.STATUS_AVAILABLE);
		LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);

	}

	private class ChangeStatusTask extends AsyncTask<Void, Void, Boolean> {

		Context context;

		public ChangeStatusTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// With no stored user nothing is sent and the task returns null.
			User mUser = User.getStoredUser(context);
			if (mUser != null)
				return Services.setStatus(context, mUser,
						Constants.STATUS_AVAILABLE,
						Push.getRegistrationId(context));
			else
				return null;
		}
	}

}

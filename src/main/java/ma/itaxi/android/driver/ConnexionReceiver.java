/*
 * Reacts to each connectivity broadcast by logging the state and relaying a local BROAD_CAST_3G
 * broadcast to in-app listeners. When the device is online and DBHelper holds queued rows, it
 * starts SyncTask, which sends every stored Request through Services.syncData in the background
 * and logs how many calls succeeded.
 */
package ma.itaxi.android.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import ma.itaxi.driver.android.beans.Request;
import ma.itaxi.driver.android.db.DBHelper;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.Utils;

public class ConnexionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(Utils.isOnline(context) ? "isConnected" : "Not Connected");
        // The local broadcast goes out on every change, online or not, so listeners must query
        // connectivity themselves.
        Intent mIntent = new Intent(Constants.BROAD_CAST_3G);
        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);

        if (Utils.isOnline(context)) {
            DBHelper db = new DBHelper(context);
            Log.e("numberOfRows   : " + db.numberOfRows());
            // An empty table starts no task at all.
            if (db.numberOfRows() > 0) {
                new SyncTask(context).execute();
            }
        }
    }

    private class SyncTask extends AsyncTask<Void, Void, Integer> {
        Context context;

        public SyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            DBHelper db = new DBHelper(context);
            int result = 0;
            for (Request request : db.getAllRequests()) {
                if (Services.syncData(context, request)) {
                    // Only calls that return true are counted; three stored requests with two
                    // successes log "result : 2".
                    result++;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.e("result : " + result);
        }
    }
}

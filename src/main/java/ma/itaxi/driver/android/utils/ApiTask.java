/*
 * Runs one backend call off the main thread. doInBackground completes params with stored
 * credentials, an auth object and device details, then passes action and params to
 * iTaxiAPI.GetJson and keeps the reply in result.
 */
package ma.itaxi.driver.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONObject;

public class ApiTask extends AsyncTask<Void, Void, JSONObject> {

    protected Context context;
    protected JSONObject params;
    protected String action;
    public JSONObject result = null;

    public ApiTask(String ACTION, JSONObject parameters, Context c) {
        params = parameters;
        action = ACTION;
        context = c;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {

        JSONObject result = null;

        try {

            // Values the caller supplied win, and missing ones come from the stored user object.
            // params is the caller's own object, so it is changed in place.
            if (!params.has("id")) {
                params.put("id", UserData.data(context).getJObj("user").optLong("id"));
            }
            if (!params.has("sessionToken")) {
                params.put("sessionToken", UserData.data(context).getJObj("user").optString("sessionToken"));
            }

            // auth and env are always overwritten.
            JSONObject auth = new JSONObject();
            auth.put("id", UserData.data(context).getLong("id"));
            auth.put("token", UserData.data(context).getString("token"));
            params.put("auth", auth);

            JSONObject env = new JSONObject();
            env.put("v", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            env.put("p", "android");
            env.put("pv", Build.VERSION.RELEASE);
            env.put("db", Build.MODEL);
            env.put("dm", Build.BRAND);
            params.put("env", env);
            result = iTaxiAPI.GetJson(context, action, params, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        this.result = result;
        return this.result;
    }
}

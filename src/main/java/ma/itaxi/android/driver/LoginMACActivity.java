/*
 * Sign-in screen that authenticates using only the stored push registration id, with no
 * credentials typed. The login button runs LoginMACTask on the thread pool after a connectivity
 * check. The task calls Services.signInMAC when a non-empty id is stored under SP_CGM_KEY, and its
 * result selects an error dialog, a blocked dialog, an upgrade prompt with the session cleared, or
 * startApp. A second button switches to the username and password screen. The dialogs share the
 * mDialog field, and each dismisses the current one before it replaces it.
 */
package ma.itaxi.android.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.db.DBHelper;
import ma.itaxi.driver.android.push.Push;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.Utils;

public class LoginMACActivity extends ItaxiBaseActivity implements View.OnClickListener {
    private TextView txt_test;
    /**
     * Holds the single dialog on screen; both show methods replace it, and button listeners read
     * it when clicked.
     */
    private Dialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sn);
        // Sign-in needs a non-empty value under Constants.SP_CGM_KEY; without it no request is
        // made.
        Push.start(this, getString(R.string.sender_id));
        init();
    }

    private void init() {
        PackageInfo pInfo;
        txt_test = (TextView) findViewById(R.id.txt_test);
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.txt_version)).setText("v" + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btnOldLogin).setOnClickListener(this);
        // This screen shows txt_test only for the budget flavor, so with the itaxi flavor it stays
        // hidden.
        if (BuildConfig.FLAVOR.equals("budget")) {
            txt_test.setVisibility(View.VISIBLE);
        } else {
            txt_test.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnOldLogin:
                // finish() closes this screen, so going back from the credential login does not
                // return here.
                Intent mIntent = new Intent(this, LoginActivity.class);
                startActivity(mIntent);
                finish();
                break;
            case R.id.btn_login:
                // When offline, the click starts no task.
                if (Utils.isConnected(getThis())) {
                    // The thread pool lets the task run without waiting behind other AsyncTasks on
                    // the default serial executor.
                    new LoginMACTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Stored requests are deleted before MainActivity starts, and this screen is taken off the
     * back stack.
     */
    private void startApp() {
        DBHelper db = new DBHelper(this);
        db.deleteAllRequests();
        Intent mIntent = new Intent(this, MainActivity.class);
        startActivity(mIntent);
        finish();
    }

    private Activity getThis() {
        return this;
    }

    public void showUpgradeDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        // The listener reads mDialog at click time and dismisses whichever dialog is stored then.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mDialog.dismiss();
            }
        };
        // The layout and buttons are wired in the dialog's onCreate, which runs when show() is
        // called.
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_upgrade);
                findViewById(R.id.btn_no).setOnClickListener(mOnClickListener);
                findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mDialog.dismiss();
                        Utils.goToStore(getThis());
                    }
                });
            }
        };
        mDialog.setCancelable(true);
        mDialog.show();
    }

    public void showErrorLoginDialog(final String message) {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_error_login);
                ((Button) findViewById(R.id.btn_message)).setText(message);
                findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mDialog.dismiss();
                    }
                });
            }
        };
        mDialog.setCancelable(true);
        mDialog.show();
    }


    private class LoginMACTask extends AsyncTask<Void, Void, User> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            // The loader may be null, hence the check in onPostExecute.
            progress = Utils.getLoader(LoginMACActivity.this, getString(R.string.login_msg_connexion));
        }

        @Override
        protected User doInBackground(Void... params) {
            String cgm_id = PreferencesManager.readStringFromSharedPreferences(getThis(),
                    Constants.SP_CGM_KEY);
            // Without a non-empty registration id, no request is made and the null result leads to
            // the retry toast.
            if (cgm_id != null && !cgm_id.equals(""))
                return Services.signInMAC(getThis(), cgm_id);

            return null;

        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(User user) {
            if (progress != null && progress.isShowing())
                progress.dismiss();

            if (user != null) {
                // An id of -1 is checked first and means authentication failed; the blocked and
                // upgrade flags are only consulted after it.
                if (user.getId() == -1) {
                    showErrorLoginDialog(getString(R.string.msg_wrong_auth));
                } else if (user.isBlocked()) {
                    showErrorLoginDialog(getString(R.string.msg_blocked_auth));
                } else if (!user.isUpgradeNeeded()) {
                    startApp();
                } else {
                    // When an upgrade is needed, the session is cleared and the app is not
                    // entered.
                    User.clearSession(getThis());
                    showUpgradeDialog();
                }
            } else {
                Utils.showToast(getThis(), getString(R.string.msg_please_try_again));
            }

        }
    }
}

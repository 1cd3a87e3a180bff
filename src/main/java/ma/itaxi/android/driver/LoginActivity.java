/*
 * Login screen for username and password sign-in. A click checks connectivity and both fields,
 * then runs LoginTask on the thread pool. The task signs in only when a push registration id is
 * stored under SP_CGM_KEY. The result leads to one of four outcomes: an error dialog, a
 * blocked-account dialog, an upgrade prompt with the session cleared, or startApp. The two dialog
 * methods share the mDialog field, and each dismisses the one already showing before it replaces
 * it.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.db.DBHelper;
import ma.itaxi.driver.android.push.Push;
import ma.itaxi.driver.android.utils.Constants;
import ma.itaxi.driver.android.utils.Log;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.Utils;

public class LoginActivity extends ItaxiBaseActivity implements View.OnClickListener {
    private EditText editLogin, editPassword;
    private TextView txt_test;
    /**
     * Holds the one dialog on screen; the upgrade and error dialogs both replace it, and their
     * button listeners read this field when clicked.
     */
    private Dialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Sign-in needs a non-empty value under Constants.SP_CGM_KEY; without it LoginTask
        // never contacts the server.
        Push.start(this, getString(R.string.sender_id));
        init();
        Log.d(" BuildConfig.BUDGET : " + BuildConfig.FLAVOR);
        // The itaxi flavor right-aligns the inputs and hides txt_test; every other flavor
        // left-aligns them and shows it.
        if (BuildConfig.FLAVOR.equals("itaxi")) {
            editLogin.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            editPassword.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            txt_test.setVisibility(View.GONE);
        } else {
            editLogin.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            editPassword.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            txt_test.setVisibility(View.VISIBLE);
        }
    }

    private void init() {
        PackageInfo pInfo;
        txt_test = (TextView) findViewById(R.id.txt_test);
        this.editLogin = (EditText) this.findViewById(R.id.edit_login);
        this.editPassword = (EditText) this.findViewById(R.id.edit_password);
        // The label shows the installed versionCode with a "v" prefix, so code 49 reads "v49"; if
        // the lookup fails, the label keeps its layout text.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.txt_version)).setText("v" + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_login:
                if (Utils.isConnected(getThis())) {
                    // The password field is validated only when the login field passes, because &&
                    // stops at the first false; if either fails, no task starts.
                    if (Utils.validateEdit(editLogin) && Utils.validateEdit(editPassword))
                        new LoginTask(editLogin.getText().toString(), editPassword.getText()
                                .toString()).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Stored requests are deleted before MainActivity opens, and finish() takes the login screen
     * off the back stack.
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
        // This listener reads mDialog when clicked, so it dismisses the dialog stored at that
        // moment.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mDialog.dismiss();
            }
        };
        // The content view and button wiring are set in the dialog's onCreate, which runs when
        // show() is called.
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
                        // The dialog is dismissed before the store opens, so it is gone when the
                        // user returns.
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


    private class LoginTask extends AsyncTask<Void, Void, User> {
        ProgressDialog progress;
        String login, password;

        public LoginTask(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // The loader may be null, which is why onPostExecute checks it before dismissing.
            progress = Utils.getLoader(LoginActivity.this, getString(R.string.login_msg_connexion));
        }

        @Override
        protected User doInBackground(Void... params) {
            String cgm_id = PreferencesManager.readStringFromSharedPreferences(getThis(),
                    Constants.SP_CGM_KEY);
            // Without a non-empty registration id, the task returns null, and the user sees the
            // please-try-again toast.
            if (cgm_id != null && !cgm_id.equals(""))
                return Services.signIn(getThis(), login, password, cgm_id);

            return null;

        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(User user) {
            if (progress != null && progress.isShowing())
                progress.dismiss();

            if (user != null) {
                // Order matters: an id of -1 means wrong credentials and is checked before the
                // blocked flag, and the upgrade flag is only checked for an account that is not
                // blocked.
                if (user.getId() == -1) {
                    showErrorLoginDialog(getString(R.string.msg_wrong_auth));
                } else if (user.isBlocked()) {
                    showErrorLoginDialog(getString(R.string.msg_blocked_auth));
                } else if (!user.isUpgradeNeeded()) {
                    startApp();
                } else {
                    // On an upgrade-needed result, the stored session is cleared and the app is
                    // not entered.
                    User.clearSession(getThis());
                    showUpgradeDialog();
                }
            } else {
                // Null means either no registration id or a null result from signIn; both show the
                // same toast.
                Utils.showToast(getThis(), getString(R.string.msg_please_try_again));
            }

        }
    }
}

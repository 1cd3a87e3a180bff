/*
 * Base activity that locks the screen orientation from the forcedOrientation string resource and
 * gives subclasses options-menu handlers that add no items and consume every selection.
 */
package ma.itaxi.android.driver;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class ItaxiBaseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The match ignores case, so "Portrait" also locks portrait; any value other than portrait
        // or landscape leaves the system default orientation.
        if (getResources().getString(R.string.forcedOrientation).equalsIgnoreCase("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getString(R.string.forcedOrientation).equalsIgnoreCase("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every item as handled, so nothing reaches other handlers.
        return true;
    }
}

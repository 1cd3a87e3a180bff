/*
 * Stand-in for the SlidingMenu library: a support FragmentActivity whose behind view is a
 * SlidingMenu laid over its content.
 */
package com.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu slidingMenu;

    public void setBehindContentView(int layoutResID) {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
        addContentView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Null until setBehindContentView runs; the real activity builds its menu in onCreate.
     */
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        slidingMenu.toggle();
    }
}

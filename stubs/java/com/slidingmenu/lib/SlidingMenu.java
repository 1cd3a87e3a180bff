/*
 * Stand-in for the SlidingMenu library (not served by any registry here): the menu is laid over
 * the content on the chosen side, leaving behindOffset pixels of the content in view; toggle()
 * opens and closes it, and a tap on the uncovered part closes it.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;

    private View menu;
    private int mode = LEFT;
    private int behindOffset;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
        setBackgroundColor(0x66000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setMenu(View menu) {
        this.menu = menu;
        menu.setClickable(true);
        addView(menu);
        place();
    }

    public void setMode(int mode) {
        this.mode = mode;
        place();
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
        place();
    }

    /**
     * These three setters do nothing; the real library applies shadow width, fade and touch mode.
     */
    public void setShadowWidth(int width) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int mode) {
    }

    /**
     * Shows or hides at once; the real menu slides open.
     */
    public void toggle() {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    private void place() {
        if (menu == null)
            return;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        if (mode == RIGHT)
            params.leftMargin = behindOffset;
        else
            params.rightMargin = behindOffset;
        menu.setLayoutParams(params);
    }
}

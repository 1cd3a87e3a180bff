/*
 * Both constructors end in the two-argument one, so pickers made in code and pickers inflated from
 * a layout both get the 0 to 9 range.
 */
package ma.itaxi.driver.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Picks one digit of the trip price, 0 to 9.
 */
public class MyNumberPicker extends NumberPicker {

    public MyNumberPicker(Context context) {
        this(context, null);
    }

    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(0);
        setMaxValue(9);
    }
}

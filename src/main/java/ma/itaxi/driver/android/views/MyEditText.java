/*
 * Applies MyTextView's font choice by calling its typeface helper on the layout's attributes. In
 * the layout editor preview the custom font is skipped.
 */
package ma.itaxi.driver.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's fonts, as MyTextView.
 */
public class MyEditText extends EditText {

    public MyEditText(Context context) {
        this(context, null);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            setTypeface(MyTextView.typeface(context, attrs));
    }
}

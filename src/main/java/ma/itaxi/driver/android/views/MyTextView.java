/*
 * Sets a font from the app's assets on every instance built outside the editor preview. typeface
 * reads fontWeight from the fonts styleable, with regular as the default, maps it to a font file
 * name and loads that file. MyEditText calls the same helper.
 */
package ma.itaxi.driver.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ma.itaxi.android.driver.R;
import ma.itaxi.driver.android.utils.Constants;

/**
 * TextView in the app's fonts, chosen as MyButton chooses them: the "fonts" attribute gives 1
 * light, 3 bold, anything else regular.
 */
public class MyTextView extends TextView {

    public MyTextView(Context context) {
        this(context, null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            setTypeface(typeface(context, attrs));
    }

    static Typeface typeface(Context context, AttributeSet attrs) {
        TypedArray fonts = context.obtainStyledAttributes(attrs, R.styleable.fonts);
        int style = fonts.getInteger(R.styleable.fonts_fontWeight, Constants.FONT_STYLE_REGULAR);
        // The TypedArray is recycled as soon as its one value is read, since it is a shared
        // resource.
        fonts.recycle();
        String name = style == Constants.FONT_STYLE_LIGHT ? Constants.FONT_NAME_LIGHT
                : style == Constants.FONT_STYLE_BOLD ? Constants.FONT_NAME_BOLD : Constants.FONT_NAME_REGULAR;
        // A new Typeface is loaded from assets for each view built.
        return Typeface.createFromAsset(context.getAssets(), name);
    }
}

/*
 * A Button that loads one of three font assets, light, bold or regular, chosen by a fontWeight
 * layout attribute, and sets it as its typeface. Every constructor reaches the three-argument one,
 * which reads the attribute into mTextStyle before init loads the asset; the shorter constructors
 * then run init again with the same style.
 */
package ma.itaxi.driver.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import ma.itaxi.android.driver.R;
import ma.itaxi.driver.android.utils.Constants;

public class MyButton extends Button {

    /**
     * Static, so all MyButton instances share one field, and each init overwrites it with the
     * typeface it just loaded.
     */
    private static Typeface mTypeface;
    private int mTextStyle;

    public MyButton(Context context) {
        this(context, null);
        init(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        TypedArray fonts = context.obtainStyledAttributes(attrs, R.styleable.fonts);
        // The regular default matches no explicit branch in init, which falls back to Regular.
        mTextStyle = fonts.getInteger(R.styleable.fonts_fontWeight, Constants.FONT_STYLE_REGULAR);
        init(context);
        fonts.recycle();
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray fonts = context.obtainStyledAttributes(attrs, R.styleable.fonts);
        // Read before init, which branches on it; a fontWeight equal to FONT_STYLE_BOLD selects
        // FONT_NAME_BOLD.
        mTextStyle = fonts.getInteger(R.styleable.fonts_fontWeight, Constants.FONT_STYLE_REGULAR);
        init(context);
        fonts.recycle();
    }

    private void init(Context context) {

        // In the layout editor no asset is loaded, so the button keeps its default typeface.
        if (!isInEditMode()) {
            if (mTextStyle == Constants.FONT_STYLE_LIGHT) {
                mTypeface = Typeface.createFromAsset(context.getAssets(), Constants.FONT_NAME_LIGHT);
            } else if (mTextStyle == Constants.FONT_STYLE_BOLD) {
                mTypeface = Typeface.createFromAsset(context.getAssets(), Constants.FONT_NAME_BOLD);

            } else
                mTypeface = Typeface.createFromAsset(context.getAssets(), Constants.FONT_NAME_REGULAR);

            setTypeface(mTypeface);
        }
    }
}

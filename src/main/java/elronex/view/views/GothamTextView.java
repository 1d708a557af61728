/*
 * A TextView that uses the typeface from assets/fonts/Gotham.ttf. The typeface is loaded on first
 * use and then shared by every instance through a static field.
 */
package elronex.view.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the Gotham font from the app's assets.
 */
public class GothamTextView extends TextView {

    private static Typeface gotham;

    public GothamTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The file is read only once, so later instances reuse the same Typeface object.
        if (gotham == null) {
            gotham = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham.ttf");
        }
        setTypeface(gotham);
    }
}

/*
 * An ImageView that clips every draw to a rounded rectangle the size of the view. The clip is set
 * before the normal image drawing, so nothing is painted outside the corners.
 */
package elronex.view.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that clips its picture to a rectangle with rounded corners.
 */
public class RoundRectCornerImageView extends ImageView {

    private static final float RADIUS = 18f;
    private final Path path = new Path();

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // The path is rebuilt on each draw from the current width and height, so resizing is
        // followed. The radius is 18 canvas pixels.
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), RADIUS, RADIUS, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}

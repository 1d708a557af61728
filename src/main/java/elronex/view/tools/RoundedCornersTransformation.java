/*
 * Picasso transformation that fills a new bitmap of the same size with the background colour. It
 * then paints the source through a rounded rectangle inset by the margin, so the corners and
 * margin show the background. The source bitmap is recycled.
 */
package elronex.view.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Rounds the image's corners with the given radius, inset by margin pixels on a background of
 * the given colour (-1: white).
 */
public class RoundedCornersTransformation implements Transformation {

    private final int radius;
    private final int margin;
    private final int background;

    public RoundedCornersTransformation(int radius, int margin, int background) {
        this.radius = radius;
        this.margin = margin;
        this.background = background;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // drawColor takes an ARGB int, and -1 is 0xFFFFFFFF, which is opaque white.
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // The inset is capped at half the shorter side. For a 60x100 image with margin 40, the
        // inset is min(40, 30) = 30, so the rectangle's width shrinks to zero instead of turning
        // negative.
        int inset = Math.min(margin, Math.min(width, height) / 2);
        canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset), radius, radius, paint);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // The key holds all three settings, so transformations with different settings are cached
        // separately.
        return "rounded(" + radius + "," + margin + "," + background + ")";
    }
}

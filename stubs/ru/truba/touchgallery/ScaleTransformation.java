package ru.truba.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Stand-in for touchgallery's Picasso transformation: scales the bitmap to the given size.
 */
public class ScaleTransformation implements Transformation {
    private final int width;
    private final int height;

    public ScaleTransformation(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (width <= 0 || height <= 0) {
            return source;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    @Override
    public String key() {
        return "scale-" + width + "x" + height;
    }
}

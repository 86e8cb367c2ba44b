/*
 * Applies one typeface to the paint both for drawing and for measuring, so the text is laid out
 * with the same metrics it is drawn with.
 */
package shop127.android.app.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the app's typeface on an error text (TextInputLayout.setError).
 */
public class ErrorSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public ErrorSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}

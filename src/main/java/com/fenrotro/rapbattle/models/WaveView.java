package com.fenrotro.rapbattle.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.fenrotro.rapbattle.R;

/**
 * Draws the playing voice as a sine wave whose height follows the amplitude.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private volatile double amplitude;
    private volatile float phase;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Sizes the stroke for the screen's density.
     */
    public void initialize(DisplayMetrics metrics) {
        paint.setStrokeWidth(2 * metrics.density);
        postInvalidate();
    }

    /**
     * Sets the wave height as a fraction of half the view's height (1 fills it) and moves the
     * wave on. Callable from any thread.
     */
    public void setAmplitude(double amplitude) {
        this.amplitude = Math.min(amplitude, 1);
        phase += 0.5f;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float middle = getHeight() / 2f;
        float height = (float) amplitude * middle;
        path.reset();
        path.moveTo(0, middle);
        // The sine's height tapers to nothing at both ends.
        for (float x = 0; x <= width; x += 4) {
            double t = x / width;
            path.lineTo(x, middle + height * (float) (Math.sin(Math.PI * t) * Math.sin(6 * Math.PI * t + phase)));
        }
        canvas.drawPath(path, paint);
    }
}

package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.FloatMath;
import android.view.View;

import com.jalvonix.cloudcam.Trace;

/**
 * Progress wheel: a gray ring for the remaining part and an orange ring for the progress.
 */

public class ProgressWheel extends View {
    private float value = 0.5f;
    /**
     * 50 segments give a step of 7.2 degrees.
     */
    private float n = 50;   // segments per full circle
    private Paint paint;
    private Path path;

    public ProgressWheel(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(0xFFF57D3C);
        path = new Path();
        setWillNotDraw(false);
    }

    /**
     * Out-of-range input is logged and clamped to 0..1.
     */
    public void setProgress(float progress) {
        if (progress < 0) {
            Trace.warn("ProgressWheel.setProgress value < 0 : " + progress);
            progress = 0;
        }
        if (progress > 1) {
            Trace.warn("ProgressWheel.setProgress value > 1 : " + progress);
            progress = 1;
        }
        value = progress;
        invalidate();
    }

    /**
     * Draws the gray ring for the remaining part and the orange ring for the progress
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        final float m = Math.min(w / 2, h / 2);
        final float pi = (float)Math.PI;
        float ri = m/5;     // ring width
        float a;    // angle
        float x, y; // coordinates

        // --- gray background ring, from the end of the progress to the full circle
        float a0 = -pi / 2 + 2 * pi * value;   // start angle
        float a1 = -pi / 2 + 2 * pi;           // end angle
        float da = 2 * pi / n;    // angle diff
        // The gray band spans m - ri/6 to m - 5ri/6, narrower than and centered in the orange
        // band. With m = 60 and ri = 12: gray 58..50, orange 60..48.
        float r = m - ri/6;                  // radius = outer radius

        path.reset();
        r = m - ri/6;
        a = a0;
        x = w / 2 + r * FloatMath.cos(a);
        y = h / 2 + r * FloatMath.sin(a);
        path.moveTo(x, y);
        // Outer edge traced forward in da steps; the exact end angle is then added, so the last
        // step may be partial.
        for (; a < a1; a += da) {
            x = w / 2 + r * FloatMath.cos(a);
            y = h / 2 + r * FloatMath.sin(a);
            path.lineTo(x, y);
        }
        a = a1;
        x = w / 2 + r * FloatMath.cos(a);
        y = h / 2 + r * FloatMath.sin(a);
        path.lineTo(x, y);

        // Drops to the inner radius at the end angle and traces back to a0, enclosing the band. At
        // value 1, a0 equals a1 and the gray band has no area.
        r = m - 5*ri/6;
        x = w / 2 + r * FloatMath.cos(a);
        y = h / 2 + r * FloatMath.sin(a);
        path.lineTo(x, y);
        for (; a > a0; a -= da) {
            x = w / 2 + r * FloatMath.cos(a);
            y = h / 2 + r * FloatMath.sin(a);
            path.lineTo(x, y);
        }
        a = a0;
        x = w / 2 + r * FloatMath.cos(a);
        y = h / 2 + r * FloatMath.sin(a);
        path.lineTo(x, y);

        // Joins the inner start back to the outer start.
        path.close();
        paint.setColor(0x33323C46);
        canvas.drawPath(path, paint);

        // --- orange progress ring
        a0 = -pi / 2;             // start angle
        a1 = a0 + 2 * pi * value;   // end angle
        // The orange band runs from m down to m - ri. At value 0 it has no area.
        r = m;                      // outer radius
        float ri2 = m - ri;    // = inner radius

        path.reset();
        a = a0;
        x = w / 2 + r * FloatMath.cos(a);
        y = h / 2 + r * FloatMath.sin(a);
        path.moveTo(x, y);
        for (; a < a1; a += da) {
            x = w / 2 + r * FloatMath.cos(a);
            y = h / 2 + r * FloatMath.sin(a);
            path.lineTo(x, y);
        }
        a = a1;
        x = w / 2 + r * FloatMath.cos(a);
        y = h / 2 + r * FloatMath.sin(a);
        path.lineTo(x, y);

        r = ri2;
        x = w / 2 + r * FloatMath.cos(a);
        y = h / 2 + r * FloatMath.sin(a);
        path.lineTo(x, y);
        for (; a > a0; a -= da) {
            x = w / 2 + r * FloatMath.cos(a);
            y = h / 2 + r * FloatMath.sin(a);
            path.lineTo(x, y);
        }
        a = a0;
        x = w / 2 + r * FloatMath.cos(a);
        y = h / 2 + r * FloatMath.sin(a);
        path.lineTo(x, y);

        path.close();
        paint.setColor(0xFFF57D3C);
        canvas.drawPath(path, paint);
    }

}

/*
 * A View that shows progress as an arc of a stroked ring, starting at the top and running
 * clockwise on screen. setProgress clamps the fraction to 0..1, logging a warning when it does.
 * onDraw builds a fan-shaped clip from the centre covering the progress angle, then strokes a full
 * circle that only shows inside the clip.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.FloatMath;
import android.view.View;

import com.jalvonix.cloudcam.Trace;

/**
 * Progress indicator, drawn as an arc of a circle.
 * @see ProgressWheel
 */

public class ProgressCircle extends View {
    private float value = 0.5f;
    private Paint paint;
    private Path path;

    public ProgressCircle(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFF57D3C);
        path = new Path();
        setWillNotDraw(false);
    }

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
     * Draws the arc, clipped to a polygon covering the progress angle
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        final float cx = w / 2;
        final float cy = h / 2;
        // m is half the shorter side; with stroke width m/7 and circle radius m − ri/2, the outer
        // edge of the stroke touches the view edge.
        final float m = Math.min(w / 2, h / 2);
        final float pi = (float)Math.PI;
        float ri = m/7;     // stroke width
        float a;    // angle

        float a0 = -pi / 2;             // start angle
        float a1 = a0 + 2 * pi * value; // end angle

        path.reset();
        // Fan vertices sit at 1.5·m, so even the chord between two vertices 45° apart stays about
        // 1.39·m from the centre, outside the ring.
        final float srad = m * 1.5f;   // clip radius
        path.moveTo(cx, cy);
        // Vertices step by a quarter pi from the top. For value 0 the loop never runs and the clip
        // collapses to a line, so nothing is drawn. For 0.3 the end angle is about 1.88 rad past
        // the start, giving vertices at 0, 0.79 and 1.57 rad past it plus the final one.
        for (a = a0; a < a1; a += pi/4) {
            path.lineTo(cx + srad * FloatMath.cos(a), cy + srad * FloatMath.sin(a));
        }
        path.lineTo(cx + srad * FloatMath.cos(a1), cy + srad * FloatMath.sin(a1));
        canvas.clipPath(path);

        paint.setStrokeWidth(ri);
        canvas.drawCircle(cx, cy, m - ri/2, paint);
    }

}

/*
 * Fills the largest centred circle that fits the view, using the public paint, which defaults to
 * white and whose colour callers can change.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * This class basically facilitates blitting a colored circle object
 * onto a canvas
 */
public class CircleView extends View {
    public Paint paint;

    public CircleView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(0xffffffff);
    }

    @Override
    public void onDraw(Canvas c) {
        paint.setAntiAlias(true);
        int cx = getWidth()/2;
        int cy = getHeight()/2;
        // The radius is the smaller half-dimension; for example, 100x60 gives 30.
        int r = Math.min(cx,cy);
        c.drawCircle(cx, cy, r, paint);
    }
}

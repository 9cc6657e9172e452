/*
 * A View that draws a fully rounded track in backgroundColor, then the same shape inset by one
 * pixel in barColor, clipped to the leftmost value × width pixels. setValue stores the fraction
 * and invalidates. Nothing clamps the value.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Progress bar, rounded corners.
 */

public class ProgressBarRounded extends View {
    public int backgroundColor = 0x33323C46;
    public int barColor = 0xFFF57D3C;

    private Paint paint;
    private float value = 0;
    private RectF rectF;

    public ProgressBarRounded(Context context) {
        super(context);
        paint = new Paint();
        rectF = new RectF();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        paint.setColor(backgroundColor);
        rectF.set(0, 0, w, h);
        // Half the height as radius makes the ends semicircular: h=20 gives r=10.
        int r = h / 2;
        canvas.drawRoundRect(rectF, r, r, paint);

        paint.setColor(barColor);
        int bw = 1;
        rectF.set(bw, bw, w - bw, h - bw);
        // save and restore confine the clip to the bar; for w=200 and value 0.25 the fill shows
        // only from 0 to 50.
        canvas.save();
        canvas.clipRect(0, 0, w * value, h);
        canvas.drawRoundRect(rectF, r, r, paint);
        canvas.restore();
    }
}

/*
 * A View that fills a rectangle from the left edge to value × width, in orange unless setColor
 * sets another colour; both setters invalidate so the change is redrawn.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Progress bar as a filled rectangle.
 */

public class ProgressBarSimple extends View {
    private float value = 0;
    private RectF rectF;
    private Paint paint;

    public ProgressBarSimple(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(0xFFF57D3C);
        rectF = new RectF();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Value 0 gives an empty rectangle, and 0.5 on a 300-pixel width fills 150 pixels.
        rectF.set(0, 0, getWidth() * value, getHeight());
        canvas.drawRect(rectF, paint);
    }

}

/*
 * Fills its whole bounds with one rounded rectangle whose color and corner radius are fixed at
 * construction; the rect and paint are reused, so no draw allocates.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RoundRect extends View {
    private RectF rectF = new RectF();
    private Paint paint = new Paint();
    private float rounding = 0;

    public RoundRect(Context context, int color, float rounding) {
        super(context);
        paint.setColor(color);
        this.rounding = rounding;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        rectF.set(0, 0, w, h);
        canvas.drawRoundRect(rectF, rounding, rounding, paint);
    }
}

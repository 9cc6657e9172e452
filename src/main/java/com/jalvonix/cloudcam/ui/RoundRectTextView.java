/*
 * Paints a filled rounded rectangle in a fixed color behind a text view's content, with its 2-unit
 * radius converted through Formatting.pixels on each draw.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

public class RoundRectTextView extends TextView {
    private Paint paint = new Paint();
    private RectF rectF = new RectF();

    public RoundRectTextView(Context context) {
        super(context);
        paint.setColor(0xfff57d3c);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float r = Formatting.getInstance(getContext()).pixels(2);
        rectF.set(0, 0, w, h);
        canvas.drawRoundRect(rectF, r, r, paint);
        // Drawn after the fill so the text lands on top of it.
        super.onDraw(canvas);
    }
}

/*
 * Draws a grey pill-shaped track that spans the full width and the middle half of the view's
 * height.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ToggleButton extends View {

    private Paint paint = new Paint();
    private RectF rect = new RectF();
    private boolean on = false;

    public ToggleButton(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setColor(0xFF666666);
        // For a height of 40 the track runs from y 10 to 30, and a corner radius of half its
        // height (10) makes both ends fully round.
        rect.set(0, height / 4, width, height * 3 / 4);
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
    }
}

/*
 * Draws a speech-bubble background under a TextView's normal text. A rounded rectangle covers all
 * but the bottom tipHeight pixels, and a triangle below it points down at the horizontal position
 * tipX. The constructor's fill becomes the text colour, and stroke colours both the bubble and the
 * tip.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.TextView;

public class TooltipView extends TextView {

    private Paint backgroundPaint;
    private Paint paint;
    private RectF rect = new RectF();
    public int tipX;
    private static int tipHeight = 30;
    private static int tipWidth = 30;

    public TooltipView(Context context, int fill, int stroke) {
        super(context);
        backgroundPaint = new Paint();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setTextColor(fill);
        backgroundPaint.setColor(stroke);
        paint.setColor(stroke);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The corner radius scales with height: a 120-pixel-tall view gets corners of 15.
        int corner = height / 8;

        // prevents drawing if not big enough
        if (width >= corner * 2 && height >= corner * 2) {
            // The body stops tipHeight (30) pixels above the bottom, leaving that band for the
            // triangle, which is 30 wide and centred on tipX.
            rect.set(0, 0, width, height - tipHeight);
            canvas.drawRoundRect(rect, corner, corner, backgroundPaint);
        }

        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(tipX - tipWidth / 2, height - tipHeight);
        path.lineTo(tipX + tipWidth / 2, height - tipHeight);
        path.lineTo(tipX, height);
        path.lineTo(tipX - tipWidth / 2, height - tipHeight);
        path.close();

        canvas.drawPath(path, paint);

        // The text is drawn last so it paints over the bubble.
        super.onDraw(canvas);
    }
}

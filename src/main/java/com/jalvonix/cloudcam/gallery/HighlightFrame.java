/*
 * Draws a rectangular border along the four edges of its bounds; setHighlighted switches it
 * between a 6px orange border and a 1px translucent one.
 */
package com.jalvonix.cloudcam.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class HighlightFrame extends View {

    private Paint paint;
    private int borderWidth = 1;

    public HighlightFrame(Context context) {
        super(context);
        paint = new Paint();
        // This color and the 1px width hold only until setHighlighted is first called.
        paint.setColor(0xFFFBC322);
        // A plain View skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);
    }

    public void setHighlighted(boolean highlighted) {
        paint.setColor(highlighted ? 0xFFF57D3C : 0x26323C46);
        borderWidth = highlighted ? 6 : 1;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        if (w == 0 || h == 0) {
            // Nothing to draw on a collapsed view.
            return;
        }

        // The top and bottom bars span the full width and the sides fit between them, e.g. w=100,
        // h=50, border 6 gives top y 0–6, bottom 44–50 and sides y 6–44.
        canvas.drawRect(0, 0, w, borderWidth, paint);
        canvas.drawRect(0, h - borderWidth, w, h, paint);
        canvas.drawRect(0, borderWidth, borderWidth, h - borderWidth, paint);
        canvas.drawRect(w - borderWidth, borderWidth, w, h - borderWidth, paint);
    }

}

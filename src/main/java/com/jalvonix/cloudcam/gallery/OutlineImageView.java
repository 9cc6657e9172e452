/*
 * An ImageView that, while highlight(true) is in effect, paints a fixed 6px border of one color
 * over its image; highlight(false) hides it again.
 */
package com.jalvonix.cloudcam.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

public class OutlineImageView extends ImageView {

    private Paint paint;
    private boolean showBorder = false;

    public OutlineImageView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(0xFFFBC322);
    }

    public void highlight(boolean value) {
        showBorder = value;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The image is drawn first, so the border lies on top of it.
        super.onDraw(canvas);

        if (showBorder) {

            // The width is in raw pixels, not scaled by screen density.
            int borderWidth = 6;
    
            int w = getWidth();
            int h = getHeight();
    
            if (w == 0 || h == 0) {
                // Nothing to draw on a collapsed view.
                return;
            }
    
            // As in HighlightFrame, the side bars fit between the top and bottom bars, so the
            // corners are painted once.
            canvas.drawRect(0, 0, w, borderWidth, paint);
            canvas.drawRect(0, h - borderWidth, w, h, paint);
            canvas.drawRect(0, borderWidth, borderWidth, h - borderWidth, paint);
            canvas.drawRect(w - borderWidth, borderWidth, w, h - borderWidth, paint);
        }
    }

}

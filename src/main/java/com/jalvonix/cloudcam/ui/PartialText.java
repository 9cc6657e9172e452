package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.TextView;

/**
 * TextView that only draws part of the text, depending on a value <= 1 (or >= -1).
 * Used to swap between hilited and normal state.
 */

public class PartialText extends TextView {
    private RectF rectF;
    private float value = 0;

    public PartialText(Context context) {
        super(context);
        rectF = new RectF();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // A negative value keeps the right part from w * |value|, a positive one the left part up
        // to w * value. For w = 200, 0.25 keeps 0..50 and -0.25 keeps 50..200. A value of 0 keeps
        // nothing.
        if (value < 0) {
            rectF.set(-w * value, 0, w, h);
        } else {
            rectF.set(0, 0, w * value, h);
        }
        canvas.clipRect(rectF);

        super.onDraw(canvas);
    }

}

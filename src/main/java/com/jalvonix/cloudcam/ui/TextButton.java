/*
 * Draws a text view as a button: an outer rounded rectangle in borderColor, an inner one inset by
 * borderWidth in backgroundColor, then the text. The setOrange, setWhite, setGray and setInactive
 * variants set the text color and both fill colors together, then invalidate; a null text keeps
 * the current one.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

public class TextButton extends TextView {
    /**
     * Public fields are read on every draw; changing them directly takes effect only at the next
     * redraw.
     */
    public int rounding;
    public int borderColor = 0xfff57d3c;
    public int backgroundColor = 0xffffffff;
    public int borderWidth;

    private RectF rectF = new RectF();
    private Paint paint = new Paint();

    public TextButton(Context context) {
        super(context);
        Formatting f = Formatting.getInstance(context);
        setTextSize(16);
        setGravity(Gravity.CENTER);
        // Raw pixels, unlike rounding, which goes through Formatting.pixels.
        borderWidth = 2;
        rounding = f.pixels(8);
        setTextColor(borderColor);
        setTypeface(f.normal);
    }

    public void setOrange(String text) {
        setTextColor(0xffffffff);
        borderColor = 0xfff57d3c;
        backgroundColor = 0xfff57d3c;
        if (text != null) {
            setText(text);
        }
        invalidate();
    }

    public void setOrange() {
    }

    public void setWhite(String text) {
        setTextColor(0xfff57d3c);
        borderColor = 0xfff57d3c;
        backgroundColor = 0xffffffff;
        if (text != null) {
            setText(text);
        }
        invalidate();
    }

    public void setGray(String text) {
        setTextColor(0x7f323c46);
        borderColor = 0x7f323c46;
        backgroundColor = 0xffffffff;
        if (text != null) {
            setText(text);
        }
        invalidate();
    }

    public void setInactive(String text) {
        setTextColor(0xffffffff);
        borderColor = 0x33323c46;
        backgroundColor = 0x33323c46;
        if (text != null) {
            setText(text);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setColor(borderColor);
        rectF.set(0, 0, w, h);
        canvas.drawRoundRect(rectF, rounding, rounding, paint);
        paint.setColor(backgroundColor);
        rectF.set(borderWidth, borderWidth, w - borderWidth, h - borderWidth);
        // The inner radius shrinks by the inset so the ring keeps an even width at the corners;
        // e.g. radius 16 and border 2 give 14.
        canvas.drawRoundRect(rectF, rounding - borderWidth,
                rounding - borderWidth, paint);
        super.onDraw(canvas);
    }
}

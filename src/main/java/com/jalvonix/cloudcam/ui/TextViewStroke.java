/*
 * Draws one line of text twice, first as an outline in the stroke colour and then filled in the
 * fill colour, so the glyphs get a border. Every setter changes the shared Paint or a colour field
 * and then calls invalidate, so the next onDraw uses the new values. setStrokeWidth also pads all
 * four sides by the rounded-up width, which keeps the outline inside the view at the left and top.
 * onDraw expects setText to have been called first.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.view.View;

import com.jalvonix.cloudcam.Formatting;

public class TextViewStroke extends View {

    private String text;
    private int fill = Color.BLACK;
    private int stroke = Color.WHITE;
    private Paint paint;

    public TextViewStroke(Context context) {
        super(context);
        paint = new Paint();
        // The default width of 2 also gives the view 2 pixels of padding on every side.
        setStrokeWidth(2);
    }

    public void setTypeface(Typeface typeface) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextSize(float size) {
        Formatting formatting = Formatting.getInstance(getContext());
        // The size goes through Formatting.pixels before it reaches the Paint, so callers pass
        // units that Formatting converts rather than raw pixels.
        size = formatting.pixels(size);
        paint.setTextSize(size);
        invalidate();
    }

    public void setTextColor(int color) {
        fill = color;
        invalidate();
    }

    public void setTextColor(int fill, int stroke) {
        this.fill = fill;
        this.stroke = stroke;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        // The padding is rounded up so the outline fits: a width of 2.5 gives 3 pixels of padding.
        int pad = (int) Math.ceil(width);
        setPadding(pad, pad, pad, pad);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // drawText places the baseline at y, so the top padding plus the text size puts the glyph
        // tops roughly at the padding edge.
        float textHeight = paint.getTextSize();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        // draw stroke
        paint.setColor(stroke);
        // The stroke is drawn before the fill so the fill covers the inner half of the outline and
        // only the outer border stays visible.
        paint.setStyle(Style.STROKE);
        canvas.drawText(text, 0, text.length(), paddingLeft, paddingTop + textHeight, paint);

        // draw fill
        paint.setColor(fill);
        paint.setStyle(Style.FILL);
        canvas.drawText(text, 0, text.length(), paddingLeft, paddingTop + textHeight, paint);
    }
}

package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;

/**
 * Button that shows progress by filling with color from the left, based on
 * "value" between 0 and 1.
 */

public class ProgressButton extends ViewGroup {

    private int color1 = 0xffffffff;
    private int color2 = 0xFFF57D3C;

    private PartialText text1;
    private PartialText text2;
    private float value = 0;
    private RectF rectF;
    private Paint paint;

    public ProgressButton(Context context) {
        super(context);
        // A ViewGroup skips onDraw unless this is cleared, and the button background is drawn
        // there.
        setWillNotDraw(false);
        rectF = new RectF();
        paint = new Paint();

        PartialText text;

        // Two stacked labels with the same text: white over the filled part, orange over the rest.
        text = new PartialText(context);
        text.setTextColor(color1);
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        addView(text);

        text1 = text;

        text = new PartialText(context);
        text.setTextColor(color2);
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        addView(text);

        text2 = text;

        setText("Download Full Size (2.3MB)");
        setValue(0.5f);
    }

    public void setText(String s) {
        text1.setText(s);
        text2.setText(s);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        Formatting.measureView(text1, w, h);
        text1.layout(0, 0, w, h);

        Formatting.measureView(text2, w, h);
        text2.layout(0, 0, w, h);
    }

    public void setValue(float value) {
        this.value = value;
        // The field keeps the raw value; only the local copy moves off zero. With 0, both labels
        // would take PartialText's non-negative branch and clip to zero width. With 0.0001, text2
        // gets -0.0001 and still shows the whole text.
        if (value == 0) value = 0.0001f;

        text1.setValue(value);

        text2.setValue(-value);
        invalidate();
    }

    /**
     * Draws a filled rounded rectangle in the second color, then clips the drawing area
     * to the part right of the value and draws an inset rounded rectangle in the first color.
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        Formatting f = Formatting.getInstance(getContext());
        int m = 2;   // border width

        paint.setColor(color2);
        rectF.set(0, 0, w, h);
        int r = f.pixels(8);
        canvas.drawRoundRect(rectF, r, r, paint);

        paint.setColor(color1);
        rectF.set(m, m, w - m, h - m);
        canvas.save();
        // Clips to the unfilled part right of w * value, so the white inset covers only that. The
        // orange outer rect stays as an m-pixel border and the filled area.
        canvas.clipRect(w * value, 0, w, h);
        canvas.drawRoundRect(rectF, r-m, r-m, paint);
        canvas.restore();
    }

}

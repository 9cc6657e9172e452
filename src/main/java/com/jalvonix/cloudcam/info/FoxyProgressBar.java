/*
 * Shows a horizontal savings bar filled to a 0..1 ratio, with a fixed caption, a percentage label
 * and a fox marker that sits on the leading edge of the fill. setValue clamps and stores the ratio
 * in fill, updates the label and the fox's visibility, then requests layout. The fill width is
 * applied only in onLayout. Children draw in the order they are added: fill, then the rounded-cap
 * mask, the overlay image, both labels, and the fox on top.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class FoxyProgressBar extends ViewGroup {
    private View barFill, barMask;
    private ImageView fox, barOverlay;
    private TextView blueText, whiteText;

    private Paint paint;
    private Path path;

    private float fill;

    public FoxyProgressBar(Context context) {
        super(context);

        // ViewGroup skips its own drawing by default, and this turns that default off for the
        // group.
        setWillNotDraw(false);

        barFill = new View(context);
        barFill.setBackgroundResource(R.drawable.progress_bar_fill);
        addView(barFill);

        // paint and path belong to the group but are used only by the mask's onDraw, which reuses
        // them on every frame.
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        path = new Path();

        // Rounded white caps masking both ends of the fill
        barMask = new View(context) {
            @Override
            public void onDraw(Canvas canvas) {
                // Each end is a shape with a straight outer edge and a cubic curve that bows
                // toward that end; for h=40 the cap reaches h/2=20 px inward and the control
                // points sit at x=-2, y=34 and y=6 (integer division).
                int w = barMask.getWidth();
                int h = barMask.getHeight();
                // The path is a reused field, so it must be reset or the shapes from every earlier
                // frame would pile up.
                path.reset();
                path.moveTo(0, 0);
                path.lineTo(0, h);
                path.lineTo(h/2, h);
                path.cubicTo(-h/20, h-h/6, -h/20, h/6, h/2, 0);

                // The right cap mirrors the left one about the bar width.
                path.moveTo(w, 0);
                path.lineTo(w, h);
                path.lineTo(w-h/2, h);
                path.cubicTo(w+h/20, h-h/6, w+h/20, h/6, w-h/2, 0);

                canvas.drawPath(path, paint);
            }
        };
        addView(barMask);

        barOverlay = new ImageView(context);
        barOverlay.setImageResource(R.drawable.percentage_bar);
        addView(barOverlay);

        blueText = new TextView(context);
        blueText.setTextColor(0xFF323C46);
        blueText.setTextSize(14);
        blueText.setTypeface(Formatting.getInstance(context).condensedBold);
        blueText.setText("CURRENT SPACE SAVINGS");
        addView(blueText);

        whiteText = new TextView(context);
        whiteText.setTextColor(0xB3323C46);
        whiteText.setTextSize(24);
        whiteText.setTypeface(Formatting.getInstance(context).light);
        whiteText.setText("-");
        addView(whiteText);

        fox = new ImageView(context);
        fox.setImageResource(R.drawable.ic_fox_percentage);
        fox.setVisibility(GONE);
        addView(fox);
    }

    /**
     * Clamps r to [0,1]; for example 0.456 gives "46%". From 0.01 upward the fox is shown, so
     * 0.004 shows "0%" and hides the fox.
     */
    public void setValue(float r) {
        if (r < 0) r = 0;
        if (r > 1) r = 1;

        fill = r;

        whiteText.setText(Math.round(r*100) + "%");

        if (r < 0.01f) {
            fox.setVisibility(GONE);
        } else {
            fox.setVisibility(VISIBLE);
        }

        // Needed because fill only affects the children when onLayout runs.
        requestLayout();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r-l;
        int h = b-t;
        // With a zero size there is nothing to place, and the scale s below would come out as
        // zero.
        if (w == 0 || h == 0) return;

        Formatting f = Formatting.getInstance(getContext());

        int pad = f.pixels(20);
        // The bar height follows the overlay asset's aspect ratio: a 400 px view with pad 20 gives
        // ww=360; a 720x90 asset then gives s=0.5 and hh=45, centred vertically.
        int[] wh = f.dim3xAsset(R.drawable.percentage_bar);

        int ww = w-pad*2;
        float s = ww/(float)wh[0];
        int hh = (int)(wh[1]*s);

        l = pad;
        t = (h-hh)/2;
        r = l+ww;
        b = t+hh;

        f.measureView(barOverlay, ww, hh);
        barOverlay.layout(l, t, r, b);
        f.measureView(barMask, ww, hh);
        barMask.layout(l, t, r, b);
        // The compound assignment truncates back to int, so for ww=360 and fill 0.5 the fill ends
        // at l+180.
        ww *= fill;
        r = l+ww;
        f.measureView(barFill, ww, hh);
        barFill.layout(l, t, r, b);

        wh = f.dim3xAsset(fox);
        f.measureView(fox, wh[0], wh[1]);
        // The fox is centred horizontally on the fill's right edge and vertically within the whole
        // view, not within the bar.
        l = l+ww-wh[0]/2;
        t = (h-wh[1])/2;
        r = l+wh[0];
        b = t+wh[1];
        fox.layout(l, t, r, b);

        wh = f.getViewSize(blueText);
        // The caption starts at twice the side padding. The percentage label reads
        // blueText.getRight(), so it must be laid out after the caption.
        l = pad*2;
        t = (h-wh[1])/2;
        r = l+wh[0];
        b = t+wh[1];
        blueText.layout(l, t, r, b);

        wh = f.getViewSize(whiteText);
        l = blueText.getRight()+pad/2;
        t = (h-wh[1])/2;
        r = l+wh[0];
        b = t+wh[1];
        whiteText.layout(l, t, r, b);
    }
}

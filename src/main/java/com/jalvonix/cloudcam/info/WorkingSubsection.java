/*
 * One line of the Working panel: a bullet image, an orange title, a small caret after the title,
 * and a dark line of text under the title. runLayout places all four children and returns the
 * bottom edge of the lower text. onMeasure uses that pass for the height when none is given, and
 * onLayout uses it for the real positions.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class WorkingSubsection extends ViewGroup
{

    private ImageView badge;

    private TextView orangeText;

    private TextView blackText;

    private ImageView caret;

    public WorkingSubsection(Context context)
    {
        super(context);

        badge = new ImageView(context);
        badge.setImageResource(R.drawable.ic_bullet_point);
        addView(badge);

        orangeText = new TextView(context);
        orangeText.setTextColor(0xFFF57D3C);
        orangeText.setTextSize(14);
        orangeText.setTypeface(Formatting.getInstance(context).condensedBold);
        addView(orangeText);

        blackText = new TextView(context);
        blackText.setTextColor(0xFF323C46);
        blackText.setTextSize(14);
        blackText.setTypeface(Formatting.getInstance(context).light);
        addView(blackText);

        caret = new ImageView(context);
        caret.setImageResource(R.drawable.bt_caret_r_or);
        addView(caret);
    }

    public void setText(String text)
    {
        orangeText.setText(text);
    }

    public void setSubText(String text)
    {
        blackText.setText(text);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (h <= 0)
        {
            // Measuring with no height runs a full layout of the children. The height is then
            // blackText's bottom edge.
            h = runLayout(w);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int w = r - l;
        final int h = b - t;
        runLayout(w);
    }

    private int runLayout(int w)
    {
        int x, y;
        int[] wh;
        final Formatting formatting = Formatting.getInstance(getContext());

        final int pad = formatting.pixels(6);

        final int textPad = formatting.pixels(5);
        final int textHeight = formatting.pixels(12);

        // Badge.
        x = 0;
        y = 0;
        wh = formatting.dim3xAsset(R.drawable.ic_bullet_point);
        // The bullet is shifted down by textPad to line up with the first text line.
        badge.layout(x, y + textPad, x + wh[0], y + textPad + wh[1]);

        wh = Formatting.getViewSize(orangeText);
        x = badge.getRight() + pad;
        // x keeps this value, so blackText below starts at the same left edge as the title.
        orangeText.layout(x, y, x + wh[0], y + wh[1]);

        // Caret.
        int xx = orangeText.getRight() + formatting.pixels(5);
        wh = formatting.dim3xAsset(R.drawable.bt_caret_r_or);
        // The caret is scaled to textHeight. An asset 24 by 36 with textHeight 12 gives a scale of
        // 1/3, so the caret is 8 wide and 12 high, 5 units right of the title.
        float caretScale = (textHeight*1.0f)/wh[1];
        caret.layout(xx, y + textPad, xx + (int)(wh[0]*caretScale), y + textPad + textHeight);

        // Black text.
        wh = Formatting.getViewSize(blackText);
        y = orangeText.getBottom();
        blackText.layout(x, y, x + wh[0], y + wh[1]);

        return blackText.getBottom();
    }
}

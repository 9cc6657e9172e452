/*
 * Draws a rounded horizontal bar whose filled fraction is 1 minus the ratio of the two AssetStore
 * memory usage figures, with a fox image riding on the fill edge. refresh computes that value and
 * invalidates. It runs in the constructor and again on any asset event that can change storage.
 * The corners outside the rounded shape are painted with backgroundColor, which should match
 * whatever sits behind the bar.
 */
package com.jalvonix.cloudcam.photos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;

public class SavingsBar extends View implements AssetEventListener {
    private Paint paint = new Paint();
    private Path path = new Path();
    private RectF rectF = new RectF();
    private float value = 0;
    public int backgroundColor = Color.WHITE;
    Drawable foxDrawable;
    Drawable fillDrawable;

    public SavingsBar(Context context) {
        super(context);
        // Makes onDraw run for this plain View.
        setWillNotDraw(false);
        foxDrawable = getResources().getDrawable(R.drawable.foxy0019);
        fillDrawable = getResources().getDrawable(R.drawable.progress_bar_fill);
        paint.setAntiAlias(true);
        // With even-odd filling, a path made of two nested shapes paints only the area between
        // them. The corner mask and the border ring rely on this.
        path.setFillType(Path.FillType.EVEN_ODD);
        refresh();
        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    private void refresh() {
        long[] memoryUsage = AssetStore.getInstance(getContext()).getMemoryUsage();
        // A nonpositive second figure gives 0 instead of dividing by it. Example: usage {300,
        // 1000} gives 1 - 0.3 = 0.7.
        if (memoryUsage[1] <= 0) {
            setValue(0);
        } else {
            setValue(1 - memoryUsage[0] * 1f / memoryUsage[1]);
        }
    }

    private void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        rectF.set(0, 0, w, h);
        paint.setColor(0xFFF5F5F6);
        rectF.set(w * value, 0, w, h);
        canvas.drawRect(rectF, paint);
        float round = rectF.height() / 2;

        paint.setColor(0xFFF5F5F6);
        rectF.set(0, 0, w, h);
        canvas.drawRect(rectF, paint);
        // The fill drawable covers the left value fraction of the width over the light grey track.
        fillDrawable.setBounds(0, 0, (int) (w * value), h);
        fillDrawable.draw(canvas);

        // mask the corners outside the rounded rectangle
        path.reset();
        paint.setColor(backgroundColor);
        // A full rectangle plus a rounded rectangle under even-odd leaves only the four corner
        // slivers, which are painted in backgroundColor.
        path.addRect(rectF, Path.Direction.CW);
        path.addRoundRect(rectF, round, round, Path.Direction.CW);
        canvas.drawPath(path, paint);
        path.reset();

        paint.setColor(0x7F323C46);
        // The outer rounded rectangle minus one inset by 2 px leaves a 2 px translucent border
        // ring.
        path.addRoundRect(rectF, round, round, Path.Direction.CW);
        int border = 2;
        rectF.set(border, border, w - border, h - border);
        path.addRoundRect(rectF, round - border, round - border, Path.Direction.CW);
        canvas.drawPath(path, paint);

        // draw the fox, centered where we want it
        int hh = h * 3 / 4;
        int ww = hh * 2;
        // The fox is centered on the fill edge, then clamped inside the bar. Example: w=400, h=40,
        // value 0.7 gives hh=30, ww=60, x=280-30=250 and y=5.
        int x = (int) (value * w - ww / 2);
        if (x < 0) x = 0;
        if (x > w - ww) x = w - ww;
        int y = (h - hh) / 2;
        foxDrawable.setBounds(x, y, x + ww, y + hh);
        foxDrawable.draw(canvas);
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // Events that add, remove, optimize, restore or import assets can change memory usage, so
        // they trigger a refresh.
        if (event.type == AssetEvent.Type.created ||
                event.type == AssetEvent.Type.deleted ||
                event.type == AssetEvent.Type.optimized ||
                event.type == AssetEvent.Type.restored ||
                event.type == AssetEvent.Type.import_queued ||
                event.type == AssetEvent.Type.imported) {
            refresh();
        }
    }
}

/*
 * Draws a rounded horizontal bar. It paints a track, fills the track from the left in proportion
 * to a 0..1 value, masks the square corners to the background color, and draws a 2-pixel border
 * ring. On top it writes a percentage label or a waiting or interrupted message. Each setter
 * stores its flag and invalidates, so the next onDraw uses the new state. A waiting bar draws no
 * fill, and the waiting text takes priority over the interrupted text.
 */
package com.jalvonix.cloudcam.backup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.view.View;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.AssetStore;

public class BackupProgress extends View {
    private Paint paint = new Paint();
    private Path path = new Path();
    private RectF rectF = new RectF();
    private float value = 0;
    private boolean waiting = false;
    private boolean interrupted = false;

    public int backgroundColor = 0xFFFFFFFF;

    Drawable fillDrawable = getResources().getDrawable(R.drawable.progress_bar_fill_orange);

    public BackupProgress(Context context) {
        super(context);
        final Formatting formatting = Formatting.getInstance(context);
        paint.setTypeface(formatting.light);
        paint.setAntiAlias(true);
        path.setFillType(Path.FillType.EVEN_ODD);
        refresh();
    }

    /**
     * Called only from the constructor, so the starting value comes from the store's two
     * memory-usage numbers until setValue replaces it. Example: [25, 100] gives 1 - 0.25 = 0.75.
     */
    private void refresh() {
        long memoryUsage[] = AssetStore.getInstance(getContext()).getMemoryUsage();
        // A zero or negative second entry would divide by zero, so the value falls back to 0.
        if (memoryUsage[1]<=0) {
            setValue(0);
        } else {
            setValue(1.0f-memoryUsage[0]*1.0f/memoryUsage[1]);
        }
    }

    public void setValue(float cbBackupProgressValue) {
        value = cbBackupProgressValue;
        invalidate();
    }

    public void setWaiting(boolean cbBackupProgressIsWaiting) {
        waiting = cbBackupProgressIsWaiting;
        invalidate();
    }

    public void setInterrupted(boolean cbBackupProgressConnectFailed) {
        interrupted = cbBackupProgressConnectFailed;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        final int bw = 2;

        float radius = Formatting.getInstance(getContext()).pixels(8);

        // light gray track
        rectF.set(0, 0, w, h);
        paint.setColor(0xFFF5F5F6);
        canvas.drawRect(rectF, paint);

        // solid progress fill
        if (!waiting) {
            // The fill width scales with value, so 0.5 on a 300-pixel bar fills 150 pixels.
            fillDrawable.setBounds(0,0,(int)(value*w),h);
            fillDrawable.draw(canvas);
        }

        // cut out rectangle using path to preserve clipping region
        path.reset();
        paint.setColor(backgroundColor);
        path.addRect(rectF, Path.Direction.CW);
        path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);

        path.reset();
        paint.setColor(0x7F323C46);
        path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        // rectF is inset here and reused, which is why onDraw resets it to the full size before
        // drawing the track.
        rectF.set(bw, bw, w-bw, h-bw);
        path.addRoundRect(rectF, radius-bw, radius-bw, Path.Direction.CW);
        canvas.drawPath(path, paint);

        // progress text
        paint.setTextSize(h/2);
        final String text;
        final float x;
        if (waiting) {
            paint.setColor(0xFFFF4100);
            text = getContext().getString(R.string.backup_waiting_for_wifi);
            x = radius;
        } else if (interrupted) {
            paint.setColor(0xFFFF4100);
            text = getContext().getString(R.string.backup_upload_interrupted);
            x = radius;
        } else {
            paint.setColor(0x7F323C46);
            // The percentage is rounded up: 0.423 becomes ceil(42.3) = 43.0, and then the percent
            // sign is appended.
            text = FloatMath.ceil(value *100.0f)+"%";
            final float tw = paint.measureText(text);
            // The label sits just right of the fill edge but is kept inside the bar. With w=300,
            // radius=16 and a 40-pixel label: 0.5 gives min(244, 166) = 166, and 0.95 gives
            // min(244, 301) = 244.
            x = Math.min(w -tw -radius, w * value +radius);
        }
        canvas.drawText(text, x, h * 3 / 4, paint);
    }
}

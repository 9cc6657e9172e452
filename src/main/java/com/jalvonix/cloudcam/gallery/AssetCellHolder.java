/*
 * Wraps an AssetCell and animates its size when its asset is optimized or restored. It registers
 * with the asset event dispatcher on construction. A matching event records a start time and
 * requests a redraw, and each onDraw lays out the inner cell at a bounce-interpolated scale until
 * 500 ms have passed. After that the cell settles at 0.8 for optimized assets and at full size
 * otherwise.
 */
package com.jalvonix.cloudcam.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;

public class AssetCellHolder extends ViewGroup implements AssetEventListener {

    private Asset asset;
    public AssetCell cell;
    private BounceInterpolator interpolator;

    private long startTime = 0;
    private long animationDuration = 500;
    private float optimizedScale = 0.8f;
    private boolean initOptimized = false;

    public AssetCellHolder(Context context) {
        super(context);
        cell = new AssetCell(context);
        addView(cell);
        AssetEventDispatcher.getInstance(context).addListener(this);
        interpolator = new BounceInterpolator();
        setWillNotDraw(false);
    }

    public void setData(Asset asset) {
        this.asset = asset;
        cell.setData(asset);
    }

    public Asset getData() {
        return asset;
    }

    public void highlight(boolean show) {
        cell.highlight(show);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout reads the asset's optimized flag, so a non-null asset must be set before the
        // first layout. A 200 x 200 holder for an optimized asset centers a 160 x 160 cell at
        // offset 20, 20.
        int w = right - left;
        int h = bottom - top;
        initOptimized = asset.optimized;

        if (initOptimized) {
            int w2 = (int) (w * optimizedScale);
            int h2 = (int) (h * optimizedScale);
            int left2 = (w - w2) / 2;
            int top2 = (h - h2) / 2;
            cell.layout(left2, top2, left2 + w2, top2 + h2);
        } else {
            cell.layout(0, 0, w, h);
        }
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // The comparison is by reference, so only the exact Asset instance given to setData starts
        // the animation.
        if (event.asset == asset &&
                (event.type == AssetEvent.Type.optimized ||
                        event.type == AssetEvent.Type.restored)) {
            startTime = Formatting.getTime();
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        if (w == 0 || h == 0 || asset == null) {
            return;
        }

        float scale = 1;
        // startTime starts at 0, so before any event dt already exceeds the duration and the
        // static size is used.
        long dt = Formatting.getTime() - startTime;

        if (dt >= animationDuration) {
            if (asset.optimized) {
                scale = optimizedScale;
            }
        } else {
            scale = getAnimationScale(dt);
            // Requesting another draw on every frame keeps the animation running until dt reaches
            // the duration.
            invalidate();
        }

        int w2 = (int) (w * scale);
        int h2 = (int) (h * scale);
        int left = (w - w2) / 2;
        int top = (h - h2) / 2;
        cell.layout(left, top, left + w2, top + h2);
    }

    private float getAnimationScale(long dt) {
        float scale = 1;

        if (asset != null) {
            // Shrink towards the optimized size.
            if (asset.optimized) {
                // At dt 0 the interpolation is 0 and the scale is 1; at the full duration the
                // interpolation is 1 and the scale reaches 0.8.
                scale = 1 - (1 - optimizedScale) * (interpolator.getInterpolation(dt * 1.f / animationDuration));

                // Grow back to full size.
            } else {
                // Mirrors the shrink, running from 0.8 at dt 0 up to 1 at the full duration.
                scale = optimizedScale + (1 - optimizedScale) * (interpolator.getInterpolation(dt * 1.f / animationDuration));
            }
        }

        return scale;
    }
}

/*
 * Adds pinch zoom, one-finger panning while zoomed and double-tap zoom toggling to an ImageView,
 * all by rewriting its image matrix. onTouchEvent passes every event to a GestureDetector for taps
 * and itself tracks one or two pointers. It remembers the last point and finger distance, and the
 * first event of a drag or pinch only records them. Later events pass their differences to
 * setMatrix, which scales around lastX/lastY and clamps the scale between fit-to-view and 32 times
 * that. setMatrix also keeps the image centred or its edges covering the view, and updates
 * isZoomed.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

    public boolean isZoomed = false;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private float lastX, lastY, lastL;
    private boolean dragging, pinching;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);

        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector go on to report single and double
                // taps.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                doubleTap();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                singleTap();
                return true;
            }
        };
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);

        boolean result;
        float x1 = ev.getX(0);
        float y1 = ev.getY(0);
        int pointers = ev.getPointerCount();

        // reset when from single to multiple, or lifted finger
        if (pointers != 1 || ev.getAction() == MotionEvent.ACTION_UP)
            dragging = false;
        if (pointers != 2 || ev.getAction() == MotionEvent.ACTION_UP)
            pinching = false;

        if (pointers == 1) {
            // Panning happens only while zoomed. The first move after the flag was cleared just
            // arms dragging, so a stale lastX from another gesture cannot make the image jump.
            if (isZoomed && ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (!dragging) {
                    dragging = true;
                }
                else {
                    float dX = x1 - lastX;
                    float dY = y1 - lastY;
                    setMatrix(dX, dY, 0, false);
                }
            }
            // lastX and lastY are updated on every one-finger event, including the down of a tap,
            // so they are also the point that a double-tap zoom centres on.
            lastX = x1;
            lastY = y1;
            result = true;
        }
        else if (pointers == 2) {
            float x2 = ev.getX(1);
            float y2 = ev.getY(1);
            float centerX = (x1 + x2) / 2;
            float centerY = (y1 + y2) / 2;
            float l = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
            // pinch zoom
            if (!pinching) {
                pinching = true;
            }
            else {
                float dX = centerX - lastX;
                float dY = centerY - lastY;
                // dR is the relative change in finger distance: 200 to 220 pixels gives 0.1, so
                // the scale is multiplied by 1.1. lastL is always from an earlier pinch event,
                // because the first one only records it.
                float dR = (l - lastL) / lastL;
                setMatrix(dX, dY, dR, false);
            }
            lastX = centerX;
            lastY = centerY;
            lastL = l;
            result = true;
        }
        else {
            // Three or more pointers are left to the default ImageView handling.
            result = super.onTouchEvent(ev);
        }
        return result;
    }

    /**
     * dX and dY pan in pixels. dR is a relative scale change, or the target scale itself when
     * absolute is true.
     */
    private void setMatrix(float dX, float dY, float dR, boolean absolute) {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        setScaleType(ImageView.ScaleType.MATRIX);

        int iWidth = drawable.getIntrinsicWidth();
        int iHeight = drawable.getIntrinsicHeight();
        int sWidth = getWidth();
        int sHeight = getHeight();
        Matrix matrix = getImageMatrix();
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];

        // minScale fits the whole image in the view: a 2000×1000 image in a 1000×1000 view gives
        // min(0.5, 1) = 0.5, and maxScale 16.
        float minScale = Math.min((1f * sWidth) / iWidth, (1f * sHeight) / iHeight);
        float maxScale = minScale * 32;

        // A pinch that would pass maxScale has its multiplier cut so the scale lands exactly on
        // maxScale.
        float scaleMultiplier = 1 + dR;
        // limit scale
        if (scale * scaleMultiplier > maxScale)
            scaleMultiplier = maxScale / scale;
        // absolute: dR is the target scale, 0.001 falls back to the initial scale
        if (absolute)
            scaleMultiplier = dR / scale;

        // compute new scale and offsets around the last touch point
        scale = scale * scaleMultiplier;
        // An absolute target of 0.001 is below any fit scale, so it clamps to minScale and zoomOut
        // lands on fit-to-view.
        if (scale < minScale)
            scale = minScale;
        if (scale > maxScale)
            scale = maxScale;
        // This keeps the image point under lastX/lastY fixed while scaling. Example: lastX 500, x
        // 0, multiplier 2 gives x = 500 - 1000 = -500, so the image point that sat at 500 stays at
        // 500.
        float mixX = (lastX - x) * scaleMultiplier;
        float mixY = (lastY - y) * scaleMultiplier;
        x = lastX - mixX + dX;
        y = lastY - mixY + dY;

        // limit offsets
        float width = iWidth * scale;
        float height = iHeight * scale;
        // A scaled image narrower than the view is centred. A wider one is held between -(width -
        // sWidth) and 0, so no gap shows at either edge. The same rule applies vertically.
        if (width <= sWidth)
            x = (sWidth - width) / 2;
        else {
            if (x > 0)
                x = 0;
            if (x < -(width - sWidth))
                x = -(width - sWidth);
        }
        if (height <= sHeight)
            y = (sHeight - height) / 2;
        else {
            if (y > 0)
                y = 0;
            if (y < -(height - sHeight))
                y = -(height - sHeight);
        }

        // apply changes
        values[Matrix.MSCALE_X] = scale;
        values[Matrix.MSCALE_Y] = scale;
        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;
        matrix.setValues(values);
        setImageMatrix(matrix);
        invalidate();
        // The 1% margin keeps rounding at fit scale from counting as zoomed.
        isZoomed = scale > minScale * 1.01;
    }

    private void singleTap() {
    }

    /**
     * Clearing both flags means the next move or pinch re-arms before it acts. Zooming in passes
     * dR 2, a multiplier of 3, centred on the last touch point.
     */
    private void doubleTap() {
        dragging = false;
        pinching = false;
        if (isZoomed)
            zoomOut();
        else
            setMatrix(0, 0, 2, false);
    }

    public void zoomOut() {
        // isZoomed is forced false here as well as in setMatrix, which returns early and changes
        // nothing when no drawable is set.
        setMatrix(0, 0, 0.001f, true);
        isZoomed = false;
    }
}

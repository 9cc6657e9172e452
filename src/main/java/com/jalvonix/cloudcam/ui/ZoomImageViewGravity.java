/*
 * Gives an ImageView the same pinch zoom, panning and double-tap toggling as ZoomImageView, on a
 * black background. The view starts in CENTER_INSIDE and switches to MATRIX only once setMatrix
 * runs, and reset returns it to CENTER_INSIDE. A single tap asks MainView.instance to clear the
 * zoom. As a SensorEventListener it also sorts each reading's first three values into 0, 90, 180
 * or 270 degrees and stores that in orientation.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jalvonix.cloudcam.main.MainView;

public class ZoomImageViewGravity extends ImageView implements SensorEventListener {

    public boolean isZoomed = false;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private float lastX, lastY, lastL;
    private boolean dragging, pinching;
    private int orientation;

    public ZoomImageViewGravity(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        // In CENTER_INSIDE, getImageMatrix returns the fitting matrix ImageView computed. The
        // first setMatrix call therefore starts from the image as it is displayed.
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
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
    
    public void reset() {
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Clearing isZoomed also stops one-finger moves from panning until the image is zoomed
        // again.
        isZoomed = false;
    }

    // ZOOM AND SIZE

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
            // As in ZoomImageView, the first move only arms dragging and later moves pan by their
            // difference from the last point.
            if (isZoomed && ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (!dragging) {
                    dragging = true;
                } else {
                    float dX = x1 - lastX;
                    float dY = y1 - lastY;
                    setMatrix(dX, dY, 0, false);
                }
            }
            lastX = x1;
            lastY = y1;
            result = true;
        } else if (pointers == 2) {
            float x2 = ev.getX(1);
            float y2 = ev.getY(1);


            float centerX = (x1 + x2) / 2;
            float centerY = (y1 + y2) / 2;
            float l = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
            // pinch zoom
            if (!pinching) {
                pinching = true;
            } else {
                float dX = centerX - lastX;
                float dY = centerY - lastY;
                // Example: fingers moving from 300 to 270 pixels apart give dR -0.1, multiplying
                // the scale by 0.9.
                float dR = (l - lastL) / lastL;
                setMatrix(dX, dY, dR, false);
            }
            lastX = centerX;
            lastY = centerY;
            lastL = l;
            result = true;
        } else {
            result = super.onTouchEvent(ev);
        }
        return result;
    }

    /**
     * dX and dY pan in pixels. dR is a relative scale change, or the target scale when absolute is
     * true.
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

        // A 1080×1920 view showing a 4000×3000 image gives min(0.27, 0.64) = 0.27 as the fit scale
        // and 8.64 as the maximum.
        float minScale = Math.min((1f * sWidth) / iWidth, (1f * sHeight) / iHeight);
        float maxScale = minScale * 32;

        float scaleMultiplier = 1 + dR;
        // limit scale
        if (scale * scaleMultiplier > maxScale)
            scaleMultiplier = maxScale / scale;
        // absolute: dR is the target scale, 0.001 falls back to the initial scale
        if (absolute)
            scaleMultiplier = dR / scale;

        // compute new scale and offsets around the last touch point
        scale = scale * scaleMultiplier;
        if (scale < minScale)
            scale = minScale;
        if (scale > maxScale)
            scale = maxScale;
        // This scales offsets about the last touch point, so the image point under the fingers
        // stays in place before the pan is added.
        float mixX = (lastX - x) * scaleMultiplier;
        float mixY = (lastY - y) * scaleMultiplier;
        x = lastX - mixX + dX;
        y = lastY - mixY + dY;

        // limit offsets
        float width = iWidth * scale;
        float height = iHeight * scale;
        // The image is centred on any axis where it is smaller than the view, and otherwise
        // clamped so its edges cover the view.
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
        isZoomed = scale > minScale * 1.01;
    }

    private void singleTap() {
        // Single taps are ignored while MainView.instance is null.
        if (MainView.instance != null) {
            MainView.instance.clearZoom();
        }
    }

    private void doubleTap() {
        dragging = false;
        pinching = false;
        if (isZoomed)
            zoomOut();
        else
            setMatrix(0, 0, 2, false);
    }

    public void zoomOut() {
        // 0.001 is clamped up to the fit scale, so this restores the whole image in view.
        setMatrix(0, 0, 0.001f, true);
        isZoomed = false;
    }

    // GRAVITY
    @Override
    public void onSensorChanged(SensorEvent event) {
        // These are the gravity components along the device's x, y and z axes.
        float gravX = event.values[0];
        float gravY = event.values[1];
        float gravZ = event.values[2];
        int landscape_orientation = 0;

        // Squares compare magnitudes regardless of sign, without taking roots.
        float xNorm = gravX * gravX;
        float yNorm = gravY * gravY;
        float zNorm = gravZ * gravZ;

        // device is held upright enough to tell an orientation
        if (zNorm / 4 < xNorm || zNorm / 4 < yNorm) {
            // Example: gravX 9, gravY 1, gravZ 2 gives zNorm/4 = 1, less than 81, so the device is
            // upright. x dominates and is positive, giving 90. A device lying flat (z near 9.8, x
            // and y near 0.5) fails the test and reports 0, the same as upright portrait.
            if (xNorm > yNorm) //X is main
            {
                if (gravX > 0)
                {
                    landscape_orientation = 90;
                } else {
                    landscape_orientation = 270;
                }
            } else { //Y is main
                if (gravY > 0)
                {
                    landscape_orientation = 0;
                } else {
                    landscape_orientation = 180;
                }
            }
        }
        changeOrientation(landscape_orientation);
    }

    private void changeOrientation(int landscape_orientation) {
        // The angle is only stored when it differs from the current one. Nothing else in this
        // class reads it.
        if (orientation != landscape_orientation) {
            orientation = landscape_orientation;

        }
    }


    /**
     * Required by SensorEventListener and left empty, so accuracy changes have no effect.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}

/*
 * Animates an image view's rotation to a requested angle, optionally scaling so a quarter-turned
 * image still fits, and can paint a black fill or an outline over the content. rotateTo takes the
 * start from the angle last shown, picks the shorter direction and the target scale, then starts
 * the animation. Before Honeycomb, onDraw drives it from the clock by rotating and scaling the
 * canvas; later, an ObjectAnimator drives the interpolationPoint property, whose setter sets the
 * view's rotation and scale. Both paths write currentAngle and currentScale, so a new rotateTo
 * resumes from mid-animation.
 */
package com.jalvonix.cloudcam.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;

public class RotateImageView extends ImageView {
    private ObjectAnimator previousAnimator;

    /**
     * Degrees; currentAngle is the value last applied, and startAngle and endAngle may lie outside
     * [0, 360) after rotateTo picks the short way round.
     */
    private float startAngle = 0, endAngle = 0, currentAngle = 0;
    private float startScale = 1, endScale = 1, currentScale = 1;
    private boolean scaleWhenRotated = false;

    private long redraws = 0;
    private long duration = 250;
    private long startTime = 0;
    /**
     * ObjectAnimator animates this by name, so getInterpolationPoint and setInterpolationPoint
     * must keep these names.
     */
    private float interpolationPoint = 0;
    /**
     * Animators started minus animators ended; onAnimationEnd also runs after a cancel, so the
     * count returns to zero once all have finished.
     */
    private int animationCount = 0;
    private boolean blackout = false;
    private boolean highlighted = false;
    /**
     * Added to the angle only in setInterpolationPoint, so it has an effect on the
     * property-animation path alone.
     */
    private int extraRotation = 0;

    private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    public RotateImageView(Context context) {
        super(context);
    }

    public void setScaleWhenRotated(boolean scaleWhenRotated) {
        this.scaleWhenRotated = scaleWhenRotated;
    }

    public void setBlackout(boolean blackout) {
        if (this.blackout != blackout) {
            invalidate();
        }
        this.blackout = blackout;
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            invalidate();
        }
        this.highlighted = highlighted;
    }

    public void setExtraRotation(int extraRotation) {
        this.extraRotation = extraRotation;
        // Restarts toward the current target so the new offset is animated in at once.
        rotateTo(endAngle);
    }

    public void rotateTo(float newAngle) {
        this.endAngle = newAngle;
        // Starting from currentAngle lets an interrupted rotation continue from where it was drawn
        // instead of jumping.
        this.startAngle = currentAngle;

        // wrap the start angle to [0, 360) and take the shorter way to the end angle
        startAngle %= 360;
        if (startAngle < 0) {
            startAngle += 360;
        }
        // Example: start 350 and target 10 give 10 − 350 = −340, so the target becomes 370 and the
        // view turns 20 degrees forward instead of 340 back.
        if (endAngle - startAngle > 180) {
            endAngle -= 360;
        }
        if (endAngle - startAngle < -180) {
            endAngle += 360;
        }

        boolean landscape = false;
        // rotating to landscape if within 45 degrees of a quarter turn
        if (scaleWhenRotated) {
            // Example: 90 gives (90 + 45) % 180 = 135 > 90, so landscape; 45 gives exactly 90, so
            // not landscape; abs makes −90 match 90.
            landscape = (Math.abs(newAngle) + 45) % 180 > 90;
        }
        if (landscape) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                float imgWidth = drawable.getIntrinsicWidth();
                float imgHeight = drawable.getIntrinsicHeight();
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                float flippedScale =
                    Math.min(viewWidth / imgHeight, viewHeight / imgWidth);
                float normalScale =
                    Math.min(viewWidth / imgWidth, viewHeight / imgHeight);
                // The ratio applies on top of the image's existing fit: a 100×200 view with a
                // 100×200 image gives normal 1, flipped min(0.5, 2) = 0.5, so the end scale is
                // 0.5.
                endScale = flippedScale / normalScale;
            } else {
                endScale = 1;
            }
        } else {
            endScale = 1;
        }
        startScale = currentScale;

        // Before Honeycomb views have no rotation or scale properties, so onDraw animates the
        // canvas by the clock instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            startTime = Formatting.getTime();
            redraws = 0;
            invalidate();
        } else {
            startHardwareAnimation();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            int width = getWidth();
            int height = getHeight();

            long t = Formatting.getTime() - startTime;
            // Example: 125 elapsed of 250 gives 0.5, which the accelerate-decelerate curve maps to
            // 0.5; past the end x stays at 1.
            float x = Math.min(1, 1.0f * t / duration);
            x = interpolator.getInterpolation(x);

            currentAngle = startAngle + (endAngle - startAngle) * x;
            currentScale = startScale + (endScale - startScale) * x;

            canvas.rotate(currentAngle, width/2, height/2);
            canvas.scale(currentScale, currentScale, width/2, height/2);

            ++redraws;
            if (x < 1) {
                invalidate();
            } else {
                redraws = 0;
            }
        } else {
            // On this path rotation and scale come from setInterpolationPoint; only the redraw
            // counter is kept here.
            long t = Formatting.getTime() - startTime;
            float x = Math.min(1, 1.0f * t / duration);
            x = interpolator.getInterpolation(x);

            ++redraws;
            if (x >= 1) {
                redraws = 0;
            }
        }

        // Blackout replaces the image with a fill of the padded area; highlight draws an outline
        // over the image in the same area.
        if (blackout) {
            Paint blackPaint = new Paint();
            blackPaint.setColor(0xff000000);
            canvas.drawRect(new Rect(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()),
                    blackPaint);
        } else {
            super.onDraw(canvas);
            if (highlighted) {
                float rounding = Formatting.getInstance(getContext()).pixels(4);
                Paint paint = new Paint();
                paint.setStrokeWidth(Formatting.getInstance(getContext()).pixels(2));
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xfff57d3c);
                canvas.drawRoundRect(new RectF(getPaddingLeft(), getPaddingTop(),
                        getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()),
                        rounding, rounding, paint);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startHardwareAnimation() {
        // A hardware layer lets per-frame rotation and scale be composited without redrawing the
        // image.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "interpolationPoint", 0f, 1f);
        animator.setDuration(this.duration);
        animator.setInterpolator(interpolator);
        // From API 18, autoCancel stops any running animator on the same target and property; on
        // earlier versions the previous animator is cancelled by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            animator.setAutoCancel(true);
        } else {
            if (previousAnimator != null) {
                previousAnimator.cancel();
            }
            previousAnimator = animator;
        }
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationCount--;
                if (animationCount == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    previousAnimator = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animationCount++;
        animator.start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public float getInterpolationPoint() {
        return interpolationPoint;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setInterpolationPoint(float interpolationPoint) {
        this.interpolationPoint = interpolationPoint;
        // The animator has already applied the interpolator, so this fraction is eased and runs
        // from 0 to 1.
        this.currentAngle = this.startAngle +
            (this.endAngle - this.startAngle) * interpolationPoint;
        this.currentScale = this.startScale +
            (this.endScale - this.startScale) * interpolationPoint;
        setRotation(this.currentAngle + this.extraRotation);
        setScaleX(currentScale);
        setScaleY(currentScale);
    }
}

/*
 * Plays the capture animation in three timed sections: the captured bitmap folds like an
 * accordion, a sequence of drawable frames plays, then the last frame moves and shrinks onto
 * thumbnailPosition. setBitmap starts it. With a bitmap, onDraw drives the sections by
 * invalidating itself, and on Honeycomb and later it hands the move to an ObjectAnimator that
 * calls setInterpolationPoint on a hardware layer. Without a bitmap, the short timing skips
 * straight to the move. The image preview is blacked out until the animation finishes.
 */
package com.jalvonix.cloudcam.camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.main.MainView;

public class FoldingAnimation extends View
{
  /**
   * Shared by all instances and loaded once; each draw sets its bounds before drawing it.
   */
  private static Drawable lastFrame;
  /**
   * Section lengths in ms for fold, frame sequence and move; a zero length skips its section.
   */
  private static final long[] timingLong =  { 1000, 1000, 1000 };
  public static final long[] timingShort = { 0, 0, 500 };
  private static final int[] animationResources = 
  {
    R.drawable.foxy000,
    R.drawable.foxy0000,
    R.drawable.foxy0001,
    R.drawable.foxy0002,
    R.drawable.foxy0003,
    R.drawable.foxy0004,
    R.drawable.foxy0005,
    R.drawable.foxy0006,
    R.drawable.foxy0007,
    R.drawable.foxy0008,
    R.drawable.foxy0009,
    R.drawable.foxy0010,
    R.drawable.foxy0011,
    R.drawable.foxy0012,
    R.drawable.foxy0013,
    R.drawable.foxy0014,
    R.drawable.foxy0015,
    R.drawable.foxy0016,
    R.drawable.foxy0017,
    R.drawable.foxy0018,
    R.drawable.foxy0019,
  };

  private Bitmap bitmap;
  private long   tStart = 0;
  private long dtLast = 0; 
  private Runnable onAnimationEnd;
  private long[] timing;

  private Paint  paint;
  private Rect   rect;
  private RectF  rectF;

  public Rect thumbnailPosition = new Rect(); 
  public int topBarHeight = 100;
  public int bottomBarHeight = 100;
  private Interpolator easeInterpolator = new AccelerateDecelerateInterpolator(); 

  private int frameCount = 0;
  /**
   * Set when the frame sequence draws on Honeycomb and later, so that the next section-2 pass
   * hands over to the animator; the switched flag then holds until the animator ends.
   */
  private boolean switchToHardwareForPngMove = false;
  private boolean switchedToHardwareForPngMove = false;

  public FoldingAnimation(Context context)
  {
    super(context);

    setWillNotDraw(false);

    paint  = new Paint();
    rect   = new Rect();
    rectF  = new RectF();
  }

  public void setOnAnimationEnd(Runnable runnable)
  {
    onAnimationEnd = runnable;
  }

  public void setBitmap(Bitmap val, boolean waitForAsset)
  {
    bitmap = val;
    if (bitmap == null)
      timing = timingShort;
    else
      timing = timingLong;

    tStart = 0;
    dtLast = 0;
    frameCount = 0;

    // Without a bitmap on Honeycomb and later, the move is started on the animator directly
    // instead of through the onDraw loop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bitmap == null)
    {
      startHardwareAnimation(waitForAsset);
    }
    else
    {
      invalidate();
    }

    if (null != MainView.instance)
      MainView.instance.cameraView.imagePreview.setBlackout(true);
  }

  private static class SectionAndTimePoint
  {
    public int section;
    public float timePoint;
  };

  /** 
   * Note: that means that each section is 100% completed and we're onto the first 0% completed
   * of the next section. we must pin the values immediately so that there is not a single "1.0"
   * frame
   */
  private SectionAndTimePoint interpolationPointForUpdatedSection(float dt)
  {
    // Subtracts whole section lengths from dt until it falls inside one. With timingLong and dt
    // 2300 it passes sections 0 and 1 and returns section 2 at 0.3. At dt 3000 or more it runs
    // past the last section, hides the view unless the animator owns it, and returns null.
    int   section = 0;
    long sectionTiming = timing[0];
    while (sectionTiming <= dt)
    {
      section += 1;
      
      if (section < timing.length) 
      {
        dt -= sectionTiming;
        sectionTiming = timing[section];
      }
      else
      {
        Trace.info("FoldingAnimation\n" + frameCount + " frames drawn");
        frameCount = 0;
        if (!switchedToHardwareForPngMove)
        { 
          setVisibility(View.GONE);
        } // if
        return null;
      } // if
    } // while
    float interpolationPoint = 1f * dt / sectionTiming;
    SectionAndTimePoint result = new SectionAndTimePoint();
    result.section = section;
    result.timePoint = interpolationPoint; 
    return result;
  } // interpolationPointForUpdatedSection

  @Override
  public void onDraw(Canvas canvas)
  {
    if (tStart == 0)
    {
      tStart = Formatting.getTime();
    }

    long dt = Formatting.getTime() - tStart;
    dtLast = dt;

    SectionAndTimePoint result = interpolationPointForUpdatedSection(dt);
    // Past the end, the blackout is lifted and no further invalidate is made.
    if (null == result)
    {
      if (null != MainView.instance)
        MainView.instance.cameraView.imagePreview.setBlackout(false);
      return;
    }
    int section = result.section;
    float interpolationPoint = result.timePoint;
   
    if (section == 0)
    {
      drawAccordion(canvas, interpolationPoint);
    }
    else if (section == 1)
    {
      drawPngAnimation(canvas, interpolationPoint);
      // the move section will hand over to the hardware animation
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        switchToHardwareForPngMove = true;
    }
    else if (section == 2)
    {
      if (switchToHardwareForPngMove)
      {
        // start the hardware animation outside of the draw pass
        switchToHardwareForPngMove = false;
        switchedToHardwareForPngMove = true;
        // Posting runs startHardwareAnimation after this draw pass, and returning without an
        // invalidate ends the onDraw loop.
        post(new Runnable()
        {
          @Override
          public void run()
          {
            startHardwareAnimation(false);
          }
        });
        return;
      }
      // Reached on Honeycomb and later when the frame sequence never ran, as with the short
      // timing; marking the switch makes drawPngMove keep the frame at its start bounds for the
      // animator to move.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        switchedToHardwareForPngMove = true;
      drawPngMove(canvas, interpolationPoint); 
    }

    // Only the pre-Honeycomb path and runs with a bitmap keep redrawing; without a bitmap on later
    // versions, the animator's transforms supply the motion.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || bitmap != null)
    {
      frameCount += 1;
      invalidate();
    }
  } // onDraw

  private void ensureLastFrame()
  {
    int last = animationResources[animationResources.length - 1];
    if (null == lastFrame)
    {
      lastFrame = getContext().getResources().getDrawable(last);
    } // if
  } // ensureLastFrame
  
  private void drawAccordion(Canvas canvas, float interpolationPoint)
  {
    if (bitmap == null)
    {
      Trace.warn("bitmap == null " + interpolationPoint);
      return;
    }

    // Works in the area between the bars; the folded strip shrinks from height h to 0 and stays
    // anchored to the bottom bar.
    int w  = getWidth();
    int h  = getHeight() - topBarHeight - bottomBarHeight;

    int dotCountX = 3;

    int bW = bitmap.getWidth();
    int bH = bitmap.getHeight();

    int hh = (int) (h * (1f - interpolationPoint));
    float pinch = w * 0.05f * interpolationPoint;

    // The shrinking height is split into three bands. In each band the first half uses the darker
    // even filter and the second half the lighter odd filter, and the side inset rises to pinch at
    // mid-band and falls back, giving the folded look.
    int dh = (int) (1.0f * hh / dotCountX);

    int y = 0;
    
    int top = topBarHeight + h - hh;
    int evenOffsetM = 160; 
    int oddOffsetM = 64; 
    int evenM = 255-(int)(evenOffsetM*interpolationPoint);
    int oddM = 255-(int)(oddOffsetM*interpolationPoint);
    int evenMultiplier = 0xff000000+(evenM<<16)+(evenM<<8)+evenM;
    int oddMultiplier = 0xff000000+(oddM<<16)+(oddM<<8)+oddM;
    LightingColorFilter evenFilter = new LightingColorFilter(evenMultiplier, 0xff101010);
    LightingColorFilter oddFilter = new LightingColorFilter(oddMultiplier, 0);
    // Strips are drawn ddy pixels tall, from 11 at the start down to 1 near the end; at point 0.5,
    // ddy is 6.
    int ddy = (int) (10 * (1f - interpolationPoint)) + 1;
    
    int dY;
    int x1, x2;
    int y1, y2;

    // dh becomes 0 once the height drops below three pixels; returning here avoids a modulo by
    // zero below.
    if (dh == 0)
    {
      return;
    }

    while (y < hh)
    {
      dY = y % dh;

      if (dY < dh / 2)
      {
        x1 = (int) ((pinch * dY / dh) * 2);
      }
      else
      {
        x1 = (int) ((pinch * (dh - dY) / dh) * 2);
      }

      x2 = w - x1;

      y1 = bH * y / hh;
      y2 = bH * (y + ddy) / hh;
      rect.set(0, y1, bW, y2);

      rectF.set(x1, y + top, x2, y + top + ddy);

      if (y % dh < dh / 2)
      {
        paint.setColorFilter(evenFilter);
      }
      else
      {
        paint.setColorFilter(oddFilter);
      }
 
      canvas.drawBitmap(bitmap, rect, rectF, paint);
      y += ddy;
    }
  } // drawAccordion

  private void drawPngAnimation(Canvas canvas, float interpolationPoint)
  {
    int n = animationResources.length;
    // The frame index follows the point linearly, so with 21 frames point 0.5 gives index 10; the
    // clamps keep the index inside the array.
    int index = (int)(interpolationPoint * n);
    if (index < 0)
      index = 0;
    if (index >= n)
      index = n-1;
    Drawable d;
    if (index == n-1)
    {
      ensureLastFrame();
      d = lastFrame;
    }
    else
      d = getContext().getResources().getDrawable(animationResources[index]);
    int iW = d.getIntrinsicWidth();
    int iH = d.getIntrinsicHeight();
    int w  = getWidth();
    int h  = getHeight();
    int ww = w;
    int hh = (ww * iH) / iW;
    int y = h - bottomBarHeight - hh;
    d.setBounds(0, y, ww, y+hh);
    d.draw(canvas);
  } // drawPngAnimation

  /** 
   * Returns the bounds of the last frame while it moves and shrinks toward the thumbnail.
   */ 
  private Rect getPngBounds(float interpolationPoint, Drawable d)
  {
    // Scale runs from 1.1 at point 0 to 0.1 at point 1. The position is eased, and a sine bump
    // that is zero at both ends bends the path, so at point 1 the frame is centered on the
    // thumbnail. At point 0.5 the scale is 0.6 and the bump is at its peak.
    float threshold = 0.1f;
    float oneMinus = 1f - interpolationPoint;
    float progress = easeInterpolator.getInterpolation(oneMinus);
    float scale = threshold + progress; 
    float posBy = easeInterpolator.getInterpolation(interpolationPoint);
    int iW = d.getIntrinsicWidth();
    int iH = d.getIntrinsicHeight();

    int w  = getWidth();
    int h  = getHeight();
    int ww = (int) (w * scale);
    int hh = (int) (((w * iH) / iW) * scale);

    int x0 = w / 2;
    int y0 = h - bottomBarHeight - (w * iH) / iW;
    int x1 = thumbnailPosition.centerX();
    int y1 = thumbnailPosition.centerY();
    
    int dx = x1-x0;
    int dy = y1-y0;

    int x = (int) (x0 + dx*posBy - ww/2 + dx/2*Math.sin(posBy*Math.PI));
    int y = (int) (y0 + dy*posBy - hh/2 + dx*Math.sin(posBy*Math.PI));

    Rect result = new Rect(x, y, x+ww, y+hh);
    return result;
  } // getPngBounds

  private void drawPngMove(Canvas canvas, float interpolationPoint)
  {
    int n = animationResources.length;
    int resource = animationResources[n-1];
    ensureLastFrame();  
    Drawable d = lastFrame;
    // Once the animator owns the move, the frame stays at its start bounds and the view transform
    // moves it.
    if (switchedToHardwareForPngMove)
      interpolationPoint = 0.0f;
    Rect bounds = getPngBounds(interpolationPoint, d);
    d.setBounds(bounds);
    d.draw(canvas);
  } // drawPngMove

  /**
   * Animates the view itself through setInterpolationPoint on a hardware layer.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void startHardwareAnimation(final boolean waitForAsset)
  {
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
    long duration = timing[2]; 
    // The animator reaches setInterpolationPoint through its property name, so renaming that
    // method stops the move.
    ObjectAnimator animator = ObjectAnimator.ofFloat(this, "interpolationPoint", 0f, 1.0f);
    animator.setDuration(duration);
    // A null interpolator makes the animator linear; easing is applied inside getPngBounds
    // instead.
    animator.setInterpolator(null);    
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      animator.setAutoCancel(true);
    
    animator.addListener(new Animator.AnimatorListener() 
    {
		  @Override
		  public void onAnimationStart(Animator animation)
		  {
		  }

		  @Override
		  public void onAnimationEnd(Animator animation)
		  {
	      // Android also calls this after a cancel. It clears the transforms and the layer so the
	      // view is ready for the next run, lifts the blackout unless waitForAsset is set, and
	      // runs the end callback.
	      setTranslationX(0);
	      setTranslationY(0);
	      setScaleX(1.0f);
	      setScaleY(1.0f);
	      setLayerType(LAYER_TYPE_SOFTWARE, null);
	      switchedToHardwareForPngMove = false;
	      if (!waitForAsset && (null != MainView.instance))
	      {
	        MainView.instance.cameraView.imagePreview.setBlackout(false);
	      } // if
	      
	      if (onAnimationEnd != null)
	      {
	        onAnimationEnd.run();
	      } // if
		  } // onAnimationEnd

		  @Override
		  public void onAnimationCancel(Animator animation)
		  {
		  } // onAnimationCancel

		  @Override
		  public void onAnimationRepeat(Animator animation)
		  {
		  } // onAnimationRepeat
    });
    animator.start();
  } // startHardwareAnimation
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void setInterpolationPoint(float interpolationPoint)
  {
    if (interpolationPoint >= 1.0f)
    {
      setVisibility(GONE);
    }
    else
    {
      ensureLastFrame();
      Drawable d = lastFrame;
      Rect bounds = getPngBounds(interpolationPoint, d);
      // The frame is drawn at its start bounds, so the view moves and scales it from there, about
      // the view center. Height uses the same factor, since the bounds keep the frame's aspect.
      Rect start = getPngBounds(0f, d);
      // At point 0.5 the bounds scale is 0.6 and the start scale is 1.1, so the view scale is
      // about 0.55.
      float scale = 1.0f * bounds.width() / start.width();
      setTranslationX(bounds.centerX() - getWidth()/2 - scale * (start.centerX() - getWidth()/2));
      setTranslationY(bounds.centerY() - getHeight()/2 - scale * (start.centerY() - getHeight()/2));
      setScaleX(scale);
      setScaleY(scale);
    }
  } // setInterpolationPoint
  
} // FoldingAnimation

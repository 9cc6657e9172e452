/*
 * Draws an asset thumbnail under a rounded mask. On top it draws an overlay that marks the asset
 * as optimized or restored, shows a progress pie while work runs, or shows a waiting-for-wifi
 * notice. The view registers with AssetEventDispatcher and moves among four states through setData
 * and onAssetEvent. In the OPTIMIZING and RESTORING states, onDraw keeps invalidating while
 * progress is below 1. It then stamps progressEndTime, animates the corner radius over
 * transitionDuration, and finally settles the state from asset.willOptimize. Progress and
 * transition are recomputed from Formatting.getTime on each redraw.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;

public class ActiveThumbnail extends ImageView implements AssetEventListener {
  
  /**
   * OPTIMIZED draws the widest corner radius and RESTORED the smallest; the two -ING states
   * animate between them.
   */
  private static int STATE_OPTIMIZED = 0;
  private static int STATE_RESTORED = 1;
  private static int STATE_OPTIMIZING = 2;
  private static int STATE_RESTORING = 3;
  
  private Asset asset;
  
  private Drawable videoCenter, videoLeft;
  
  private int state = STATE_OPTIMIZED;
  public int backgroundColor = Color.WHITE;
  private int overlayColor = 0xb3000000;
  
  /**
   * Every time and duration field is compared with differences of Formatting.getTime() values.
   */
  private long progressEndTime = 0;
  private boolean transitionShown = true;
  private float transitionDuration = 500;
  private long progressStartTime = 0;
  private float minProgressTime = 1000;
  private float lastProgress = 1.0f;
  
  private boolean blackAndWhite = false;
  private Path path = new Path();
  private Paint paint = new Paint();
  private RectF rectF = new RectF();
  private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
  
  public ActiveThumbnail(Context context) {
    super(context);
    AssetEventDispatcher.getInstance(context).addListener(this);
    
    Formatting formatting = Formatting.getInstance(context);
    paint.setTypeface(formatting.light);
    paint.setAntiAlias(true);
  }
  
  public void setData(Asset asset) {
    this.asset = asset;
    // Maps the current and target flags to a state. An asset already where it will end up gets a
    // settled state; otherwise the matching transition runs. For example, optimized but not
    // willOptimize starts RESTORING.
    if (asset.optimized) {
      if (asset.willOptimize) {
        setState(STATE_OPTIMIZED);
      } else {
        setState(STATE_RESTORING);
      }
    } else {
      if (asset.willOptimize) {
        setState(STATE_OPTIMIZING);
      } else {
        setState(STATE_RESTORED);
      }
    }
    
    Formatting formatting = Formatting.getInstance(getContext());
    // The expected thumbnail width is 100 units less 8 on each side, converted to pixels.
    int thumbnailDim = formatting.pixels(100) - formatting.pixels(8) * 2;
    ImageUtils.showThumbnail(asset, this,
        thumbnailDim, // expected width
        0); // animation duration
    // External assets are drawn desaturated.
    setBlackAndWhite(asset.external);
    invalidate();
  }
  
  public void setBlackAndWhite(boolean enable) {
    blackAndWhite = enable;
    if (enable) {
      ColorMatrix matrix = new ColorMatrix();
      // Saturation 0 turns each pixel grey.
      matrix.setSaturation(0);
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      setColorFilter(filter);
    } else {
      setColorFilter(null);
    }
  }
  
  private float getProgress() {
    if (asset == null || state == STATE_OPTIMIZED || state == STATE_RESTORED) {
      return 1;
    }
    
    float newProgress = asset.getProgress(getContext());
    long time = Formatting.getTime();
    long dt = time - progressStartTime;
    
    // Progress cannot run ahead of elapsed time over minProgressTime, so even an instant job shows
    // the pie for at least that long. For example, 250 units in with asset progress 0.9 gives
    // 0.25.
    float progress = Math.min(dt / minProgressTime, newProgress);
    lastProgress = progress;
    return progress;
  }
  
  private float getTransition() {
    if (state == STATE_OPTIMIZED) {
      return 1;
    }
    if (state == STATE_RESTORED) {
      return 0;
    }
    
    // Until progress completes, the radius holds at the starting shape: fully rounded while
    // restoring and smallest while optimizing.
    if (!transitionShown) {
      return (state == STATE_RESTORING) ? 1.0f : 0;
    }
    long dt = Formatting.getTime() - progressEndTime;
    // After progress ends, optimizing ramps from 0 to 1 and restoring from 1 to 0 over
    // transitionDuration, clamped to [0,1]. For example, 250 into 500 gives 0.5 in either
    // direction.
    float p = (state == STATE_OPTIMIZING) ? dt / transitionDuration : 1 - (dt / transitionDuration);
    return Math.max(0, Math.min(1, p));
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    if (asset == null) {
      return;
    }
    
    int w = getWidth(), h = getHeight();
    int pl = getPaddingLeft(), pt = getPaddingTop();
    int pr = getPaddingRight(), pb = getPaddingBottom();
    
    // The image is drawn first so that the masks and overlays below paint over it.
    super.onDraw(canvas);
    
    if (asset.isVideo) {
      if (asset.optimized) {
        // The video drawables are loaded and given bounds only on the first draw that needs them,
        // then reused.
        if (videoCenter == null) {
          videoCenter = getResources().getDrawable(R.drawable.vid_round);
          videoCenter.setBounds(pl, pt, w - pr, h - pb);
        }
        videoCenter.draw(canvas);
      } else {
        if (videoLeft == null) {
          videoLeft = getResources().getDrawable(R.drawable.vid_square);
          videoLeft.setBounds(pl, pt, w - pr, h - pb);
        }
        videoLeft.draw(canvas);
      }
    }
    
    float progress = getProgress();
    float transition = getTransition();
    
    float min = w / 8.0f;
    float max = w / 2.0f;
    // The corner radius runs from w/8 to w/2 along an ease-in-out curve, and at w/2 a square view
    // becomes a circle. For example, w 160 gives 20 at transition 0 and 80 at 1.
    float radius = min + (max - min) * interpolator.getInterpolation(transition);
    
    paint.setColor(backgroundColor);
    path.reset();
    // With even-odd fill, the rectangle plus the rounded rectangle paints only the corners outside
    // the rounded shape, in the background colour, masking the image.
    path.setFillType(Path.FillType.EVEN_ODD);
    rectF.set(pl, pt, w - pr, h - pb);
    path.addRect(rectF, Path.Direction.CW);
    path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
    canvas.drawPath(path, paint);
    
    float cx = w / 2;
    float cy = h / 2;
    
    // The waiting notice takes priority over progress. It dims the whole rounded area and draws
    // two text lines centred horizontally, at half and three-quarters height.
    if (asset.getWaiting(getContext())) {
      paint.setColor(overlayColor);
      canvas.drawRoundRect(rectF, radius, radius, paint);
      
      paint.setColor(0xffffffff);
      paint.setTextSize(h / 5);
      
      String txt = getContext().getString(R.string.ui_waiting_for_wifi_1);
      float w1 = paint.measureText(txt);
      float x = (w - w1) / 2;
      float y = h / 2;
      canvas.drawText(txt, x, y, paint);
      
      txt = getContext().getString(R.string.ui_waiting_for_wifi_2);
      w1 = paint.measureText(txt);
      x = (w - w1) / 2;
      y = h * 3 / 4;
      canvas.drawText(txt, x, y, paint);
      
    } else if (progress >= 1) {
      // lines
      paint.setColor(overlayColor);
      
      float lineWidth = 2;
      path.reset();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
      // The inner rounded rectangle is inset by lineWidth and its radius shrunk by the same
      // amount, so even-odd fill leaves a ring 2 pixels wide.
      rectF.set(pl + lineWidth, pt + lineWidth, w - pr - lineWidth, h - pb - lineWidth);
      radius -= lineWidth;
      path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
      canvas.drawPath(path, paint);
      
    } else {
      paint.setColor(overlayColor);
      path.reset();
      path.setFillType(Path.FillType.EVEN_ODD);
      path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
      // The rounded rectangle and the w/3 circle leave a clear circle in the dimmed overlay; the
      // pie added next lies inside it and is filled again.
      path.addCircle(w / 2, h / 2, w / 3, Path.Direction.CW);
      
      // pie slice covering the remaining (unfinished) part of the progress circle
      path.moveTo(cx, cy);
      float step = 30;
      float radians = (float) (2 * Math.PI) / step;
      // Canvas angles run clockwise with -90 degrees at the top. start is the top plus a full turn
      // and end is the top advanced by progress of a turn, so the loop fills the part not yet
      // done. For example, progress 0.25 fills from 0 to 270 degrees in steps of 12 degrees.
      float start = (float) (2 * Math.PI) - 90.0f * (float) (Math.PI / 180.0);
      float end = -90.0f * (float) (Math.PI / 180.0) + (float) (2 * Math.PI) * progress;
      float r = w / 4;
      for (float angle = end; angle < start; angle += radians) {
        float x = FloatMath.cos(angle) * r + cx;
        float y = FloatMath.sin(angle) * r + cy;
        path.lineTo(x, y);
      }
      // The last point is placed exactly at start, because the stepped loop stops short of it.
      float x = FloatMath.cos(start) * r + cx;
      float y = FloatMath.sin(start) * r + cy;
      path.lineTo(x, y);
      path.close();
      canvas.drawPath(path, paint);
    }
    
    // Invalidating from onDraw keeps the animation running; only the final branch stops the
    // redraws by settling the state.
    if (progress < 1) {
      invalidate();
    } else if (!transitionShown) {
      // Progress has just reached 1, so the transition clock starts here, once.
      progressEndTime = Formatting.getTime();
      transitionShown = true;
      invalidate();
    } else if ((transition > 0 && state == STATE_RESTORING)
        || (transition < 1 && state == STATE_OPTIMIZING)) {
      invalidate();
    } else {
      if (asset.willOptimize) {
        state = STATE_OPTIMIZED;
      } else {
        state = STATE_RESTORED;
      }
    }
  }
  
  /**
   * Each state change resets the timers. Only the -ING states restart the progress clock and hold
   * the transition until progress completes.
   */
  private void setState(int state) {
    this.state = state;
    if (state == STATE_OPTIMIZING || state == STATE_RESTORING) {
      progressStartTime = Formatting.getTime();
      transitionShown = false;
    } else {
      progressStartTime = 0;
      transitionShown = true;
    }
    progressEndTime = 0;
  }
  
  @Override
  public void onAssetEvent(AssetEvent event) {
    
    {
      // Connectivity can switch the waiting notice on or off, so every registered thumbnail
      // redraws.
      if (event.type == AssetEvent.Type.connectivity_changed) {
        invalidate();
      }
      else if (event.type == AssetEvent.Type.imported && event.asset == asset) {
        // On import, setData recomputes the state and reloads the thumbnail for this asset.
        setData(asset);
      }
      
      if (event.asset == asset) {
        if (event.type == AssetEvent.Type.restoring) {
          setState(STATE_RESTORING);
        }
        else if (event.type == AssetEvent.Type.optimizing) {
          setState(STATE_OPTIMIZING);
        }
        else if (event.type == AssetEvent.Type.action_canceled) {
          // A cancelled action snaps back to the settled state that matches the asset's current
          // optimized flag.
          if (asset.optimized) {
            setState(STATE_OPTIMIZED);
          } else {
            setState(STATE_RESTORED);
          }
        }
        invalidate();
      }
    }
  }
}

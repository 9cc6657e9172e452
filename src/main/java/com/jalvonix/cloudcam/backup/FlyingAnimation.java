/*
 * Draws a looping frame-by-frame sprite animation from a fixed list of drawable resources. Each
 * onDraw draws the current frame at the view's top-left, sized by Formatting.dim3xAsset, then
 * advances the frame index and posts a runnable 40 ms later that only invalidates the view, which
 * brings the next onDraw. The next frame is scheduled only from onDraw, so the loop stops while
 * the view is not drawn (for example when set to GONE) and picks up again once drawing resumes.
 */
package com.jalvonix.cloudcam.backup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class FlyingAnimation extends View
{
   //==================================================================================================
   // PRIVATE STATIC CONSTANTS
   //==================================================================================================

   private final static int[] animationResources =
   {
           R.drawable.foxy_fly0001,
           R.drawable.foxy_fly0002,
           R.drawable.foxy_fly0003,
           R.drawable.foxy_fly0004,
           R.drawable.foxy_fly0005,
           R.drawable.foxy_fly0006,
           R.drawable.foxy_fly0007,
           R.drawable.foxy_fly0008,
           R.drawable.foxy_fly0009,
           R.drawable.foxy_fly0010,
           R.drawable.foxy_fly0011,
           R.drawable.foxy_fly0012,
           R.drawable.foxy_fly0013,
           R.drawable.foxy_fly0014,
           R.drawable.foxy_fly0015,
           R.drawable.foxy_fly0016,
           R.drawable.foxy_fly0017,
           R.drawable.foxy_fly0018,
           R.drawable.foxy_fly0019,
           R.drawable.foxy_fly0020,
           R.drawable.foxy_fly0021,
           R.drawable.foxy_fly0022,
           R.drawable.foxy_fly0023,
           R.drawable.foxy_fly0024,
           R.drawable.foxy_fly0025,
           R.drawable.foxy_fly0026,
           R.drawable.foxy_fly0027,
           R.drawable.foxy_fly0028,
           R.drawable.foxy_fly0029,
           R.drawable.foxy_fly0030,
   };

   //==================================================================================================
   // PRIVATE DATA
   //==================================================================================================

   private Rect visibleRect = new Rect();
   /**
    * Position of the next frame to draw; drawNextPng brings it back into range before each use, so
    * after the 30th frame it reads 30 and wraps to 0.
    */
   private int index = 0;

   /**
    * Created on the thread that builds the view and used only to delay the next invalidate.
    */
   private Handler handler = new Handler();

   /**
    * Does no drawing itself; invalidating makes the framework call onDraw, which draws the frame
    * and posts this runnable again.
    */
   private Runnable runnable = new Runnable() {
      @Override
      public void run()
      {
         invalidate();
      }
   };

   //==================================================================================================
   // CONSTRUCTORS
   //==================================================================================================

   public FlyingAnimation(Context context)
   {
      super(context);
   }

   //==================================================================================================
   // OVERRIDDEN METHODS
   //==================================================================================================

   @Override
   public void onDraw(Canvas canvas)
   {
      drawNextPng(canvas);
      // A 40 ms delay gives about 25 frames per second, since each draw schedules the next one.
      handler.postDelayed(runnable, 40);
   }

   //==================================================================================================
   // PRIVATE HELPERS
   //==================================================================================================

   private void drawNextPng(Canvas canvas)
   {
      int len = animationResources.length;

      // An empty frame list draws nothing and leaves index untouched.
      if (len == 0)
      {
         return;
      }

      // A negative index goes to the last frame and one past the end goes to the first, so with 30
      // frames an index of 30 becomes 0.
      if (index < 0)
      {
         index = len - 1;
      }
      if (index >= len)
      {
         index = 0;
      }

      // The frame's drawable is looked up from resources on every draw rather than kept between
      // frames.
      Drawable flyDrawable = getContext().getResources().getDrawable(animationResources[index]);

      Formatting formatting = Formatting.getInstance(getContext());
      // Element 0 is used as the width and element 1 as the height, so the frame is drawn at that
      // size from the top-left corner whatever the view's own bounds are.
      int[] dim3xAsset = formatting.dim3xAsset(animationResources[index]);
      flyDrawable.setBounds(0, 0, dim3xAsset[0], dim3xAsset[1]);
      flyDrawable.draw(canvas);
      // Advanced only after drawing, so index always names the frame that the next onDraw will
      // show.
      index++;

   }

}

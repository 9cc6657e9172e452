/*
 * A full-width row holding one rounded "Retry all" button at its left edge. Tapping the button
 * resets failed uploads in AssetStore and then requeues tasks with AssetTaskManager. The row's own
 * height leaves padding below the button, and onMeasure and onLayout both use that padding.
 */
package com.jalvonix.cloudcam.backup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.ui.RoundedTextView;

public class RetryAllButton extends ViewGroup {
   private RoundedTextView button;

   /**
    * Extra space kept below the button, counted in the fallback height and kept clear in layout.
    */
   private int padding;

   public RetryAllButton(Context context) {
      super(context);

      Formatting formatting = Formatting.getInstance(context);

      button = RoundedTextView.textOnly(getContext(), "Retry all", 16, 0xFFFFFFFF, formatting.normal, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
              .setBubble(0xFFF57D3C, 6, 20, 8);
      addView(button);

      button.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // The reset runs first so that requeueTasks works from the store's state after the
            // failed uploads are reset.
            AssetStore.getInstance(getContext()).resetFailedUploads(false);
            AssetStore.getInstance(getContext()).requeueTasks(AssetTaskManager.getInstance(getContext()));
         }
      });

      // This view doesn't do anything when clicked, but if you don't do this,
      // parent view's onClickListener gets triggered
      setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
         }
      });

      padding = formatting.pixels(7);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

      Formatting formatting = Formatting.getInstance(getContext());

      int width = widthSpecSize > 0 ? widthSpecSize : formatting.screenWidth;
      // Without a height from the parent, the row is the button's own height plus the bottom
      // padding.
      int height = heightSpecSize > 0 ? heightSpecSize : Formatting.getViewSize(button)[1] + padding;

      setMeasuredDimension(width, height);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int w = r - l;
      int h = b - t;

      Formatting formatting = Formatting.getInstance(getContext());

      int p = formatting.pixels(8);

      int[] wh = Formatting.getViewSize(button);

      // The button sits 8 units from the left and is centred in the height minus the padding; with
      // h 60, padding 10 and a button 40 tall, y is 5.
      int x = p;
      int y = (h - padding - wh[1]) / 2;

      button.layout(x, y, x + wh[0], y + wh[1]);
   }
}

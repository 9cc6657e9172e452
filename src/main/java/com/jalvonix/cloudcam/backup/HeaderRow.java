/*
 * Shows the overall upload status as a header row with three children: a still image for the
 * complete, waiting-for-wifi and interrupted states, the flying animation while an upload is in
 * progress, and a "waiting for wifi" banner laid over the middle. The status is read from
 * AssetStore at construction and read again on the asset events this row cares about, then refresh
 * switches which children are visible. Layout places only the visible children, apart from the
 * banner, which is always positioned. Tapping the row opens the settings page, but only while
 * waiting for wifi.
 */
package com.jalvonix.cloudcam.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.main.MainView;

public class HeaderRow extends ViewGroup implements AssetEventListener
{
   private FlyingAnimation flyingAnimation;
   private ImageView stillImage;
   private WifiBanner wifiBanner;

   /**
    * Last status read from AssetStore; the COMPLETE default is replaced in the constructor before
    * anything is shown.
    */
   private Asset.UploadState status = Asset.UploadState.COMPLETE;

   public HeaderRow(Context context)
   {
      super(context);

      flyingAnimation = new FlyingAnimation(context);
      addView(flyingAnimation);

      stillImage = new ImageView(context);
      stillImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      addView(stillImage);

      wifiBanner = new WifiBanner(context);
      addView(wifiBanner);

      // The status must be read before refresh, and refresh needs all three children to exist
      // already, so this order follows the addView calls.
      checkWifi();
      refresh();

      // From here on onAssetEvent is called for dispatched events, so status can change after
      // construction.
      AssetEventDispatcher.getInstance(context).addListener(this);

      setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Taps in any other state do nothing, and nothing happens either if no MainView
            // instance exists.
            if (status == Asset.UploadState.WAITING_FOR_WIFI)
               if (MainView.instance != null)
                  MainView.instance.showSettingsPage();
         }
      });
   }

   /**
    * Sets each child's visibility to match status; the animation only runs while visible, so it
    * runs only in IN_PROGRESS. A status with no case here leaves every visibility unchanged.
    */
   private void refresh()
   {
      switch (status) {
         case COMPLETE: {
            stillImage.setVisibility(VISIBLE);
            stillImage.setImageResource(R.drawable.cloud_checked);
            flyingAnimation.setVisibility(GONE);
            wifiBanner.setVisibility(GONE);
            break;
         }
         case WAITING_FOR_WIFI: {
            stillImage.setVisibility(VISIBLE);
            stillImage.setImageResource(R.drawable.foxy_fly_waiting_4_wifi);
            flyingAnimation.setVisibility(GONE);
            wifiBanner.setVisibility(VISIBLE);
            break;
         }
         case INTERRUPTED: {
            stillImage.setVisibility(VISIBLE);
            stillImage.setImageResource(R.drawable.cloud_failed);
            flyingAnimation.setVisibility(GONE);
            wifiBanner.setVisibility(GONE);
            break;
         }
         case IN_PROGRESS: {
            stillImage.setVisibility(GONE);
            flyingAnimation.setVisibility(VISIBLE);
            wifiBanner.setVisibility(GONE);
            break;
         }
      }
   }

   /**
    * Despite the name, this copies the whole upload status from the store, not just wifi state.
    */
   private void checkWifi()
   {
      status = AssetStore.getInstance(getContext()).getUploadStatus();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

      Formatting formatting = Formatting.getInstance(getContext());

      int[] dim3xFirstBird = formatting.dim3xAsset(R.drawable.foxy_fly0001);

      // A zero spec size falls back to the screen width and to the height of the first animation
      // frame, so an unconstrained row is exactly as tall as the bird.
      int width = widthSpecSize > 0 ? widthSpecSize : formatting.screenWidth;
      int height = heightSpecSize > 0 ? heightSpecSize : dim3xFirstBird[1];

      setMeasuredDimension(width, height);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      int w = r - l;
      int h = b - t;

      Formatting formatting = Formatting.getInstance(getContext());

      int x, y;

      // The animation is centred horizontally at the top at the first frame's size; with a row
      // 1080 wide and a frame 300 wide, x is 390.
      if (flyingAnimation.getVisibility() == VISIBLE) {
         int[] dim3xFirstBird = formatting.dim3xAsset(R.drawable.foxy_fly0001);

         x = (w - dim3xFirstBird[0]) / 2;
         y = 0;

         Formatting.measureView(flyingAnimation, dim3xFirstBird[0], dim3xFirstBird[1]);
         flyingAnimation.layout(x, y, x + dim3xFirstBird[0], y + dim3xFirstBird[1]);
      }

      // The still image fills the whole row and CENTER_INSIDE scales its picture to fit.
      if (stillImage.getVisibility() == VISIBLE) {
         x = 0;
         y = 0;
         Formatting.measureView(stillImage, w, h);
         stillImage.layout(x, y, x + w, y + h);
      }

      // The banner is positioned even when hidden, as a full-width band of formatting.pixels(48)
      // centred vertically; with h 300 and a band of 144, y is 78.
      int hh = formatting.pixels(48);

      x = 0;
      y = (h - hh) / 2;
      Formatting.measureView(wifiBanner, w, hh);
      wifiBanner.layout(x, y, x + w, y + hh);
   }

   @Override
   public void onAssetEvent(AssetEvent event) {
      // Only these six event types re-read the status; every other event is ignored.
      if (event.type == AssetEvent.Type.connectivity_changed ||
              event.type == AssetEvent.Type.wifi_only_changed ||
              event.type == AssetEvent.Type.upload_queued ||
              event.type == AssetEvent.Type.upload_complete ||
              event.type == AssetEvent.Type.deleted ||
              event.type == AssetEvent.Type.error) {
         checkWifi();
         refresh();
      }
   }

   //================================================================================================
   // INNER CLASS
   //================================================================================================

   private class WifiBanner extends ViewGroup
   {
      private TextView textView;
      private ImageView icon;

      private boolean interrupted = false;

      public WifiBanner(Context context)
      {
         super(context);
         // Partly transparent backing so the header image stays visible behind the text.
         setBackgroundColor(0x33323C46);

         Formatting formatting = Formatting.getInstance(context);

         textView = new TextView(context);
         textView.setTextColor(0xFFFF4100);
         textView.setTextSize(20);
         textView.setTypeface(formatting.normal);
         textView.setText(getContext().getString(R.string.backup_waiting_for_wifi));
         addView(textView);

         icon = new ImageView(context);
         icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         icon.setImageResource(R.drawable.ic_settings_red);
         addView(icon);
      }

      /**
       * The text is centred at its own measured size and the icon is attached to its right, so the
       * text stays centred and the icon sits off to the side.
       */
      @Override
      protected void onLayout(boolean changed, int l, int t, int r, int b) {
         int w = r - l;
         int h = b - t;

         Formatting formatting = Formatting.getInstance(getContext());

         int p = formatting.pixels(8);

         int[] wh = Formatting.getViewSize(textView);

         int x = (w - wh[0]) / 2;
         int y = (h - wh[1]) / 2;

         textView.layout(x, y, x + wh[0], y + wh[1]);

         // square icon sized to the text height
         int ww = wh[1];
         int hh = ww;

         // The icon sits p pixels to the right of the text and shares its top edge.
         x = textView.getRight() + p;
         y = textView.getTop();

         Formatting.measureView(icon, ww, hh);
         icon.layout(x, y, x + ww, y + hh);
      }
   }
}

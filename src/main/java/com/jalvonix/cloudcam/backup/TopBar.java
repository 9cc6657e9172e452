/*
 * A coloured title bar with a centred title and a square settings button at its right edge.
 * setText replaces the title text. Tapping the button logs an event through RestClient, then opens
 * the settings page if a MainView instance exists.
 */
package com.jalvonix.cloudcam.backup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.main.MainView;

public class TopBar extends ViewGroup {
   private TextView tv;
   private ImageView settingsButton;

   public TopBar(final Context context) {
      super(context);
      setBackgroundColor(0xFFF57D3C);

      Formatting formatting = Formatting.getInstance(context);

      tv = new TextView(context);
      tv.setTextColor(0xFFFFFFFF);
      tv.setTextSize(20);
      tv.setTypeface(formatting.light);
      tv.setGravity(Gravity.CENTER);
      addView(tv);

      settingsButton = new ImageView(context);
      settingsButton.setImageResource(R.drawable.bt_settings);
      int p = formatting.pixels(8);
      settingsButton.setPadding(p, p, p, p);
      addView(settingsButton);

      settingsButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // The log call is made before the navigation, and it is made even when no MainView
            // exists.
            RestClient.getInstance(context).postLog(null, "settings", "location", "uploads");
            if (MainView.instance != null)
               MainView.instance.showSettingsPage();
         }
      });
   }

   public void setText(String message) {
      tv.setText(message);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // The view's current size is used rather than the l, t, r, b arguments; the two give the
      // same width and height.
      int w = getWidth();
      int h = getHeight();

      Formatting.measureView(tv, w, h);
      // The title spans the whole bar, so it is centred across the full width, including the area
      // under the settings button.
      tv.layout(0, 0, w, h);

      // The button is a square as tall as the bar at the right edge, so with w 1080 and h 150 it
      // covers 930 to 1080; its padding shrinks the icon inside that square.
      settingsButton.layout(w - h, 0, w, h);
   }
}

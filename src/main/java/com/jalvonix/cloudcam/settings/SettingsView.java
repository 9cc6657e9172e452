/*
 * Shows a settings screen with a top bar and one ToggleText row per setting, where each tap flips
 * the stored value and redraws the switch from the store. In the non-QA case, QA-only settings get
 * no row and the rows are placed directly by onLayout. In the QA case, the rows, a logout button
 * and a timing summary go into a scrolling vertical list instead. The buttons array is indexed
 * like Settings.values(), so both the click handlers and updateButton reach their setting by
 * position.
 */
package com.jalvonix.cloudcam.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.timing.Profiler;
import com.jalvonix.cloudcam.ui.RoundedTextView;
import com.jalvonix.cloudcam.ui.TextButton;

public class SettingsView extends ViewGroup {
  private TopBar topBar;
  private ScrollView scrollView;
  private LinearLayout content;
  private ToggleText[] buttons;
  private TextButton replayVideoButton;
  private TextButton logoutButton;
  private RoundedTextView timingHeader;
  private RoundedTextView timingBody;

  public SettingsView(Context context) {
    super(context);

    setBackgroundColor(Color.WHITE);
    topBar = new TopBar(context);
    topBar.setText(getContext().getString(R.string.settings_title));
    addView(topBar);

    topBar.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (MainView.instance != null) {
          MainView.instance.onBackPressed();
        }
      }
    });

    content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);

    scrollView = new ScrollView(context);
    this.addView(scrollView);
    scrollView.addView(content);

    // Evaluates to false, so rows are added straight to this view and the QA-only logout and
    // timing views are not built.
    boolean QA_VISIBLE = "prod".contains("qa");
    Settings[] settings = Settings.values();
    // Sized to all settings, so slots for skipped QA-only entries stay null; onLayout applies the
    // same skip, so no null slot is used.
    buttons = new ToggleText[settings.length];
    for (int i = 0; i < settings.length; ++i){
      if (!QA_VISIBLE && settings[i].qaOnly) {
        continue;
      }
      buttons[i] = new ToggleText(context);
      buttons[i].setText(settings[i].header(context), settings[i].description(context));
      if (QA_VISIBLE) {
        content.addView(buttons[i]);
      }
      else {
        this.addView(buttons[i]);
      }
      updateButton(i);
      // Copied into a final local so the anonymous listener can capture the row's index.
      final int index = i;
      buttons[i].setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          toggleButton(index);
        }
      });
    }

    if (QA_VISIBLE) {
      logoutButton = new TextButton(context);
      logoutButton.setText("Logout");
      content.addView(logoutButton);
      logoutButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          showLogoutConfirmation();
        }
      });

      timingHeader = RoundedTextView.textOnly(
          context,
          "Timing information",
          16,
          0xfff57d3c,
          null,
          Gravity.CENTER_HORIZONTAL
      );
      content.addView(timingHeader);

      timingBody = RoundedTextView.textOnly(
          context,
          "...",
          12,
          Color.BLACK,
          null,
          Gravity.NO_GRAVITY|Gravity.LEFT|Gravity.TOP
      );
      content.addView(timingBody);

      refresh();
    }
  }

  /**
   * Updates the timing text from Profiler; it does nothing when the timing view was never created.
   */
  public void refresh() {
    if (timingBody != null) {
      timingBody.setText(Profiler.getSummary());
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = View.MeasureSpec.getSize(widthMeasureSpec);
    Formatting f = Formatting.getInstance(getContext());
    int h = View.MeasureSpec.getSize(heightMeasureSpec);
    // Falls back to 200 dp when no height is imposed.
    if (h <= 0) {
      h = f.pixels(200);
    }

    setMeasuredDimension(w, h);
  }

  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int w = r - l;
    int h = b - t;
    Formatting f = Formatting.getInstance(getContext());
    int pad = f.pixels(20);
    int barH = f.pixels(48);
    Formatting.measureView(topBar, w, barH);
    // The top bar takes the full width and 48 dp, and the content starts one pad below it.
    topBar.layout(0, 0, w, 0 + barH);

    int x = pad;
    int y = topBar.getBottom() + pad;

    boolean QA_VISIBLE = "prod".contains("qa");
    if (QA_VISIBLE) {
      Formatting.measureView(scrollView, w, h - y);
      scrollView.layout(0, y, w, h);
    }
    else {
      Settings[] settings = Settings.values();
      for (int i = 0; i < settings.length; ++i){
        if (!QA_VISIBLE && settings[i].qaOnly) {
          continue;
        }
        // Each row spans the width minus a 20 dp pad on both sides and is 40 dp tall. If
        // pixels(20) is 40, pixels(48) is 96 and pixels(40) is 80, the first row starts at y 136
        // and the second at 256.
        int ww = w - x - pad;
        int hh = f.pixels(40);
        Formatting.measureView(buttons[i], ww, hh);
        buttons[i].layout(x, y, x+ww, y+hh);
        y += hh + pad;
      }
      if (QA_VISIBLE) {
        if (logoutButton.getVisibility() == View.VISIBLE) {
          int ww = w - x - pad;
          int hh = f.pixels(40);
          Formatting.measureView(logoutButton, ww, hh);
          logoutButton.layout(x, y, x + ww, y + hh);
          y += hh;
        }
        if (timingHeader.getVisibility() == View.VISIBLE) {
          int ww = w - x - pad;
          int hh = Formatting.getViewHeight(timingHeader, ww);
          y += pad / 2;
          timingHeader.layout(x, y, x + ww, y + hh);
          y += pad / 2;
        }
        if (timingBody.getVisibility() == View.VISIBLE) {
          int ww = w - x - pad;
          int hh = h - y - pad;
          Formatting.measureView(timingBody, ww, hh);
          y += pad / 2;
          timingBody.layout(x, y, x + ww, y + hh);
        }
      }
    }
  }

  private void toggleButton(int index) {
    Settings setting = Settings.values()[index];
    // Flips the value as get currently reports it, then rereads the store so the switch shows what
    // was actually saved.
    boolean newValue = !setting.get(getContext());
    setting.set(getContext(), newValue);
    updateButton(index);
  }

  private void updateButton(int index) {
    Settings setting = Settings.values()[index];
    boolean value = setting.get(getContext());
    buttons[index].setOn(value);
  }

  /**
   * The dialog can be dismissed with back; only the Reset button reaches the user reset.
   */
  private void showLogoutConfirmation() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
    alertDialogBuilder.setTitle("Reset User?");
    alertDialogBuilder.setCancelable(true)
        .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            logoutConfirmed();
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            dialog.cancel();
          }
        })
        .setMessage(
            "All data will be lost."
        );
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  private void logoutConfirmed() {
    User.resetUser(getContext());
  }
}

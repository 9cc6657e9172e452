/*
 * Lays out one settings row: an orange header, a gray description to its right, a ToggleSwitch on
 * the right edge, and a 1-pixel gray divider at the bottom. The row keeps no setting state of its
 * own; setOn only passes the value to the switch, and the caller reads and writes the stored
 * setting. Both texts start as "-" until setText supplies them.
 */
package com.jalvonix.cloudcam.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ui.ToggleSwitch;

public class ToggleText extends ViewGroup {
  Formatting formatting;
  private TextView orangeText;
  private TextView grayText;
  private ToggleSwitch toggleSwitch;
  private View grayLine;


  public ToggleText(Context context) {
    super(context);
    formatting = Formatting.getInstance(getContext());
    grayLine = new View(context);
    grayLine.setBackgroundColor(0x7f323c46);
    addView(grayLine);

    orangeText = new TextView(context);
    orangeText.setText("-");
    orangeText.setTextColor(0xfff57d3c);
    orangeText.setTextSize(14.0f);
    orangeText.setTypeface(Formatting.getInstance(context).condensedBold);
    addView(orangeText);

    grayText = new TextView(context);
    grayText.setText("-");
    grayText.setTextColor(0xff323c46);
    grayText.setTextSize(14.0f);
    grayText.setTypeface(Formatting.getInstance(context).light);
    addView(grayText);

    toggleSwitch = new ToggleSwitch(context);
    addView(toggleSwitch);
  }

  /**
   * Only moves the switch; changing the stored setting is the caller's job.
   */
  public void setOn(boolean value) {
    toggleSwitch.setValue(value);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Formatting f = Formatting.getInstance(getContext());
    int w = View.MeasureSpec.getSize(widthMeasureSpec);
    int h = View.MeasureSpec.getSize(heightMeasureSpec);

    Formatting.getViewSize(orangeText);

    if (h <= 0) {
      // Defaults the row to 40 dp tall when no height is given.
      h = f.pixels(40);
    }

    setMeasuredDimension(w, h);
  }

  public void setText(String text1, String text2) {
    orangeText.setText(text1);
    grayText.setText(text2);
    // The text widths decide where the gray text sits, so a new layout pass is requested.
    requestLayout();
  }


  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int w = r - l;
    int h = b - t;
    int x;
    int y;
    int pad;

    pad = formatting.pixels(6);
    x = pad; y = pad;
    int[] wh = Formatting.getViewSize(orangeText);
    orangeText.layout(x, y, x + wh[0], y + wh[1]);
    // The gray text starts one 6 dp pad to the right of the orange text's actual right edge.
    x = orangeText.getRight()+pad;
    wh = Formatting.getViewSize(grayText);
    grayText.layout(x, y, x + wh[0], y + wh[1]);
    Formatting.measureView(grayLine, w, 1);
    // The divider takes the bottom pixel row across the full width.
    grayLine.layout(0, h - 1, w, h);

    // Reads the orange text's height after it has been laid out above, so this step has to stay
    // after that call. If the text is 38 high and the pad is 12, the switch is 62 high and 124
    // wide and sits at x = w − 124.
    int hh = orangeText.getHeight() + 2 * pad;
    int ww = 2 *hh;
    x = w - ww;
    y = pad;
    Formatting.measureView(toggleSwitch, ww, hh);
    toggleSwitch.layout(x, y, x + ww, y + hh);
  }
}

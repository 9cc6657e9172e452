/*
 * Lays out a row with wrapping text on the left, an ActivitySpinner to its right and a one-pixel
 * divider along the bottom. runLayout both positions the children and returns the row height, so
 * onMeasure and onLayout share the same geometry. setText requests a new layout because the text
 * height may change.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

public class ActiveRow extends ViewGroup {
  private Formatting formatting;
  private int pad;
  private TextView textView;
  private ActivitySpinner spinner;
  private View divider;
  
  public ActiveRow(Context context) {
    super(context);
    formatting = Formatting.getInstance(context);
    // Converted once through formatting.pixels and used by runLayout for the outer edges and for
    // the gap between text and spinner.
    pad = formatting.pixels(8);
    
    textView = new TextView(context);
    textView.setTextSize(18);
    textView.setTextColor(0xff000000);
    addView(textView);
    
    spinner = new ActivitySpinner(context);
    addView(spinner);
    
    divider = new View(context);
    divider.setBackgroundColor(0xffdddddd);
    addView(divider);
  }
  
  public void setText(String text) {
    textView.setText(text);
    requestLayout();
  }
  
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // The content height is computed when the given height is zero, and under an at-most spec,
    // where the given height caps it. Otherwise the given height is used as is.
    if (height <= 0) {
      height = runLayout(width);
    } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
      height = Math.min(runLayout(width), height);
    }
    setMeasuredDimension(width, height);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    runLayout(r - l);
  }
  
  private int runLayout(int width) {
    int pad = this.pad;
    int left = pad;
    int top = pad;
    int spinnerSize = formatting.pixels(10);
    int imageSize = formatting.pixels(40);
    // The text gets the width left after three pads and the spinner column; for example, width 480
    // with pad 16 and imageSize 80 gives 352.
    int textWidth = width - (3 * pad) - imageSize;
    int textHeight = Formatting.getViewHeight(textView, textWidth);
    textView.layout(left, top, left + textWidth, top + textHeight);
    // The height is the taller of the text and the spinner column, plus top and bottom padding, so
    // a one-line label still gets a row imageSize tall.
    int height = Math.max(textHeight, imageSize) + (2 * pad);
    
    left += textWidth + pad;
    // Centres the spinner vertically in the full row; it is laid out imageSize wide but only
    // spinnerSize tall.
    top = (height - spinnerSize) / 2;
    spinner.layout(left, top, left + imageSize, top + spinnerSize);
    
    // The divider takes the last pixel row of the computed height and spans the full width.
    divider.layout(0, height - 1, width, height);
    
    return height;
  }
  
  /**
   * GONE only hides the spinner; runLayout still reserves its column, so the text width does not
   * change.
   */
  public void setSpinning(boolean spinning) {
    spinner.setVisibility(spinning ? View.VISIBLE : View.GONE);
  }
}

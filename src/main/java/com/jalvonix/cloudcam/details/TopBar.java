/*
 * An orange title bar with a left caret, a Back label and a centered title. The caret and the
 * label share one listener, which hides the bar's parent by setting it to GONE. The screen that
 * holds the bar therefore closes itself with no callback to its owner. onLayout places the caret
 * at the left edge, the Back label right after it and the title across the full width.
 */
package com.jalvonix.cloudcam.details;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;

public class TopBar extends ViewGroup
{
  private ImageView caretLeft;
  private TextView backText;
  private TextView titleText;
  
  public TopBar(Context context)
  {
    super(context);
    setBackgroundColor(0xfff57d3c);
    
    OnClickListener onBack = new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Hides the parent rather than removing it, so the parent keeps its children and state and
        // can be shown again.
        if(TopBar.this.getParent() != null)
        {
          ((View)TopBar.this.getParent()).setVisibility(View.GONE);
        }
      }
    };
    
    caretLeft = new ImageView(context);
    caretLeft.setImageResource(R.drawable.caret_left_white);
    addView(caretLeft);
    caretLeft.setOnClickListener(onBack);
    
    backText = new TextView(context);
    backText.setGravity(Gravity.CENTER);
    backText.setTextColor(0xffffffff);
    backText.setTextSize(14);
    backText.setText("Back");
    addView(backText);
    backText.setOnClickListener(onBack);
    
    titleText = new TextView(context);
    titleText.setGravity(Gravity.CENTER);
    // This text stays until setTitle replaces it.
    titleText.setText("Processing");
    titleText.setTextColor(0xffffffff);
    titleText.setTextSize(18);
    addView(titleText);
  }
  
  public void setTitle(String text)
  {
    titleText.setText(text);
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int width = right - left;
    int height = bottom - top;
    Formatting formatting = Formatting.getInstance(getContext());

    int em = formatting.pixels(8);
    
    int y;
    int x;
    int ww;
    int[] dim;
    
    dim = formatting.dim3xAsset(R.drawable.caret_left_grey);
    // The caret is centered vertically and placed one em from the left edge, using the size that
    // dim3xAsset reports.
    y = (height - dim[1]) / 2;
    x = em;
    caretLeft.layout(x, y, x + dim[0], y + dim[1]);
    
    // The Back label takes its natural width and the full bar height, starting half an em after
    // the caret, and its gravity centers the text.
    ww = Formatting.getViewWidth(backText, height);
    x = caretLeft.getRight() + em / 2;
    y = 0;
    backText.layout(x, y, x + ww, y + height);
    
    // The title spans the whole bar and is added last, so it draws above the caret and the Back
    // label, while its centered gravity keeps the text in the middle.
    Formatting.measureView(titleText, width, height);
    titleText.layout(0, 0, width, height);    
  }
}

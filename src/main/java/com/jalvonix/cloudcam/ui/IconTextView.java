/*
 * A row holding a square icon followed by a text label, with the pair centred horizontally. The
 * icon's side equals the row height, and both measuring and layout take the text's size from
 * Formatting.getViewSize.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

/**
 * Displays an image left of some text layed out as a horizontal version of (ImageView - TextView). 
 */
public class IconTextView extends ViewGroup {
	
	private int pad = 0;
	private TextView textView;
	private View icon;
	
	public IconTextView(Context context) {
		super(context);
		Formatting f = Formatting.getInstance(context);
		pad = f.pixels(4);
		
		textView = new TextView(context);
		addView(textView);
	}

	public void setText(String text) {
		textView.setText(text);
		requestLayout();
	}
	
	public void setTextColor(int color) {
		textView.setTextColor(color);		
	}
	
	public void setTextSize(float size) {
		textView.setTextSize(size);
		requestLayout();
	}
	
	public void setIcon(View icon) { 
		this.icon = icon;
		// A view may have only one parent, so the icon is detached first; re-adding both children
		// puts the icon before the text.
		if (icon.getParent() != null)
			((ViewGroup)icon.getParent()).removeView(icon);
		removeAllViews();
		addView(icon);
		addView(textView);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
				
		int[] wh = Formatting.getViewSize(textView);
		
		if (height <= 0) {
			height = wh[1];
		}
		
		// Unbounded specs fall back to the content size: the square icon, the gap and the text.
		if (width <= 0) {
			width = height + pad + wh[0];
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {		
		int w = r - l;
		int h = b - t;
		
		int[] wh = Formatting.getViewSize(textView);
		int ww = h + pad + wh[0];
		
		int x, y;
		// With width 300, height 40, text 100x20 and pad 4, the pair is 144 wide, so the icon
		// spans 78 to 118 and the text starts at 122, 10 from the top.
		x = (w - ww) / 2;
		y = 0;
		if (icon != null) {
			Formatting.measureView(icon, h, h);
			icon.layout(x, y, x + h, y + h);
		}
		
		x = (w - ww) / 2 + h + pad;
		y = (h - wh[1]) / 2;
		textView.layout(x, y, x + wh[0], y + wh[1]);
	}
}

/*
 * Draws a floating badge at a fixed 40-unit square: a circle, an icon centered in it, a count
 * label in the opposite top corner, and a progress ring laid over the circle. In normal mode the
 * count shows. In progressing mode the count is hidden, the ring is reset to zero and shown, and
 * the view registers for asset events. Going back to normal unregisters it. onLayout uses the
 * view's screen position to decide which bottom corner holds the circle, which places the count on
 * the other side.
 */
package com.jalvonix.cloudcam.chathead;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.ui.CircleView;
import com.jalvonix.cloudcam.ui.ProgressCircle;
import com.jalvonix.cloudcam.ui.RoundRectTextView;

public class ChatHead extends ViewGroup implements AssetEventListener {

	/**
	 * Mode values passed to setMode; any value other than MODE_PROGRESSING takes the normal path.
	 */
	public static int MODE_NORMAL = 0;
	public static int MODE_PROGRESSING = 1;

	private int mode = MODE_NORMAL;

	private ProgressCircle progressCircle;
	private CircleView circle;
	private RoundRectTextView count;
	private ImageView fox;

	/**
	 * Converts density-independent sizes to pixels for measuring and layout.
	 */
	Formatting formatting;

	public ChatHead(Context context) {
		super(context);

		formatting = Formatting.getInstance(context);

		// A ViewGroup skips its own drawing by default; this turns drawing back on.
		setWillNotDraw(false);

		circle = new CircleView(context);
		addView(circle);

		fox = new ImageView(context);
		fox.setImageResource(R.drawable.foxie_icon);
		addView(fox);

		count = new RoundRectTextView(context);
		count.setTextSize(12);
		count.setTypeface(Formatting.getInstance(context).bold);
		count.setText("99");
		count.setTextColor(0xffffffff);
		int pad = formatting.pixels(2);
		count.setPadding(pad,0,pad,0);

		addView(count);

		progressCircle = new ProgressCircle(context);
		addView(progressCircle);

		// The ring starts empty.
		setProgress(0f);
	}

	/**
	 * Showing the ring and listening for asset events go together: progressing mode adds the
	 * listener, and every other mode removes it.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (mode == MODE_PROGRESSING) {
			count.setVisibility(GONE);
			progressCircle.setVisibility(VISIBLE);
			progressCircle.setProgress(0);
			AssetEventDispatcher.getInstance(this.getContext()).addListener(this);
		} else {
			count.setVisibility(VISIBLE);
			progressCircle.setVisibility(GONE);
			AssetEventDispatcher.getInstance(this.getContext()).removeListener(this);
		}
	}

	public void setText(String text) {
		count.setText(text);
		// The label's width depends on its text (for example "9" versus "99"), and onLayout places
		// it from its measured size, so a new layout pass is needed.
		requestLayout();
	}

	public void setProgress(float progress) {
		progressCircle.setProgress(progress);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The incoming specs are ignored. The view is always set to 40 by 40 units, converted to
		// pixels.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = formatting.pixels(40);
		int height = formatting.pixels(40);
		setMeasuredDimension(width,height);
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int width = r-l;
		int height = b-t;

		int circleW = formatting.pixels(35);
		int foxW = formatting.pixels(23);

		int[] location = new int[2];
		this.getLocationOnScreen(location);
		// Any nonzero screen x counts as the right side. A head anchored flush to the left edge
		// sits at x 0.
		boolean isRight = location[0] != 0;

		int boxW = circleW;
		int boxH = boxW;
		int x;
		int y;
		// The circle goes in the bottom corner on the head's side. Example with 40-unit view and
		// 35-unit circle: on the right it starts at 5,5; on the left at 0,5.
		if (isRight) {
			x = width - boxW;
			y = height - boxH;
		} else {
			x = 0;
			y = height - boxH;
		}
		Formatting.measureView(circle, boxW, boxH);
		circle.layout(x,y,x+boxW,y+boxH);
		Formatting.measureView(progressCircle, boxW, boxH);
		progressCircle.layout(x,y,x+boxW,y+boxH);

		boxW = foxW;
		boxH = boxW;
		// Centers the 23-unit icon in the 35-unit circle with an offset of (35-23)/2 = 6, then
		// moves it down 1 more unit.
		x = circle.getLeft()+(circleW-foxW)/2;
		y = circle.getTop()+(circleW-foxW)/2 + formatting.pixels(1);

		Formatting.measureView(fox, boxW, boxH);
		fox.layout(x,y,x+boxW,y+boxH);

		// The label keeps its natural size instead of being stretched.
		int[] countSize = Formatting.getViewSize(count);

		// The count goes in the top corner facing the screen, opposite the circle, so it overlaps
		// the circle's inner edge.
		if (isRight) {
			x = 0;
		} else {
			x = width-countSize[0];
		}
		y = 0;
		count.layout(x,y,x+countSize[0],y+countSize[1]);
	}

	@Override public void onAssetEvent(AssetEvent event) {

	}
}

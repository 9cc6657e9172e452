/*
 * Shows an orange title bar for the photos screen, with a "+" import button at the right and a red
 * badge dot over the button's top-right corner. A hidden BubbleBar covers the bar to announce
 * saved space. showBubbles formats the byte count into that banner, then either slides it in and
 * out with view property animations on API 12 and up or just toggles its visibility, in both cases
 * ending after BANNER_DURATION ms. The owner wires the button through setOnImportTrigger.
 */
package com.jalvonix.cloudcam.photos;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.settings.Settings;
import com.jalvonix.cloudcam.ui.RotateImageView;
import com.jalvonix.cloudcam.ui.RoundedTextView;

public class TopBar extends ViewGroup {
    private TextView tv;
    private BubbleBar bubbleBar;
    private TextView importTrigger;
    private RotateImageView assetBadge;
    /**
     * Milliseconds the banner stays before it hides or slides out. The field is static, so the
     * value is shared by every TopBar.
     */
    public static int BANNER_DURATION = 3300;

    public TopBar(Context context) {
        super(context);
        setBackgroundColor(0xFFF57D3C);
        Formatting formatting = Formatting.getInstance(context);
        tv = new TextView(context);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(20);
        tv.setTypeface(formatting.light);
        tv.setGravity(Gravity.CENTER);
        addView(tv);

        importTrigger = RoundedTextView.textOnly(context, "+", 35, 0xFFF57D3C, formatting.normal, Gravity.CENTER).setBubble(0xFFFFFFFF, 4, 4, -3);
        // Negative top and bottom padding pull the large "+" glyph closer to its bubble edges.
        importTrigger.setPadding(formatting.pixels(5), formatting.pixels(-10), formatting.pixels(5), formatting.pixels(-7));
        // When import is disabled the button is not added, but onLayout still lays it out and uses
        // its bounds to place the badge.
        if (Settings.ENABLE_IMPORT.get(context)) {
            addView(importTrigger);
        }

        assetBadge = new RotateImageView(context);
        assetBadge.setImageResource(R.drawable.red_dot_on_org_bg);
        assetBadge.setScaleType(ImageView.ScaleType.CENTER);
        // setScaleX and setScaleY exist only from API 11, so older devices show the badge at full
        // size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            assetBadge.setScaleX(0.7f);
            assetBadge.setScaleY(0.7f);
        }
        refreshAssetBadge();
        addView(assetBadge);

        bubbleBar = new BubbleBar(context);
        addView(bubbleBar);
        // The banner was added last, so when shown it draws over the title and the button.
        bubbleBar.setVisibility(GONE);
        setText(getContext().getString(R.string.photos_title));
    }

    public void showBubbles(long bytesSaved) {
        // A byte count of zero or less shows nothing.
        if (bytesSaved > 0) {
            String text = Formatting.internationalize(getContext(), R.string.photos_savings, "[size]", Formatting.formatMB1(bytesSaved));
            bubbleBar.spaceSaved.setText(text);

            // View.animate() exists only from API 12 (Honeycomb MR1); older devices show and hide
            // the banner without motion.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                showBubblesSlide();
            } else {
                bubbleBar.setVisibility(VISIBLE);
                bubbleBar.reanimate();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bubbleBar.setVisibility(GONE);
                    }
                }, BANNER_DURATION);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void showBubblesSlide() {
        // The banner starts one banner height above its place, using its current measured height.
        final int transY = -bubbleBar.getHeight();
        bubbleBar.setVisibility(VISIBLE);
        bubbleBar.setTranslationY(transY);
        bubbleBar.animate().translationY(0f).setDuration(200).setInterpolator(new LinearInterpolator());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Just before the 200 ms slide ends, the GIF is reloaded so it plays from its
                // first frame once in place.
                bubbleBar.reanimate();
            }
        }, 190);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The banner slides back out but stays VISIBLE, sitting above the bar's top edge.
                bubbleBar.animate().translationY(transY).setDuration(200).setInterpolator(new AccelerateInterpolator());
            }
        }, BANNER_DURATION);
    }

    public void setOnImportTrigger(OnClickListener listener) {
        importTrigger.setOnClickListener(listener);
    }

    public void setText(String text) {
        tv.setText(text);
    }

    public void refreshAssetBadge() {
        //force show until the badge has been cleared once
        if (Long.parseLong(Variables.getInstance(getContext(), Variables.IDENTIFICATION_STORE).getValue("badgeClearedCount", "0")) == 0)
            assetBadge.setVisibility(View.VISIBLE);
        else {
            // After the first badge clear, the badge follows NativeAssetStore's badge state.
            assetBadge.setVisibility(NativeAssetStore.getBadgeState() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Formatting formatting = Formatting.getInstance(getContext());
        int w = getWidth(), h = getHeight();
        Formatting.measureView(tv, w, h);
        tv.layout(0, 0, w, h);
        Formatting.measureView(bubbleBar, w, h);
        bubbleBar.layout(0, 0, w, h);

        int padding = formatting.pixels(12);
        int[] wh = Formatting.getViewSize(importTrigger);
        // The button is right-aligned with 12dp padding and centered vertically.
        importTrigger.layout(w - padding - wh[0], (h - wh[1]) / 2, w - padding, (wh[1] + h) / 2);
        wh = Formatting.getViewSize(assetBadge);
        // The badge is a square as wide as its measured width, centered on the button's top-right
        // corner.
        assetBadge.layout(importTrigger.getRight() - wh[0] / 2, importTrigger.getTop() - wh[0] / 2, importTrigger.getRight() + wh[0] / 2, importTrigger.getTop() + wh[0] / 2);
    }

    /**
     * Shows white text over a WebView that plays the banner GIF.
     */
    private static class BubbleBar extends ViewGroup {
        private WebView webview;
        private TextView spaceSaved;

        public BubbleBar(Context context) {
            super(context);
            Formatting formatting = Formatting.getInstance(getContext());
            webview = new WebView(getContext());
            webview.setInitialScale(formatting.pixels(25));
            addView(webview);
            reanimate();
            spaceSaved = RoundedTextView.textOnly(getContext(), "", 24, 0xFFFFFFFF, formatting.condensedBold, Gravity.CENTER);
            addView(spaceSaved);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = getWidth(), h = getHeight();
            // The GIF view is 1500/192 times the bar height wide and centered. For example, h=144
            // gives ww=1125, so it can be wider than the bar.
            int ww = h * 1500 / 192;
            int x = (w - ww) / 2;
            Formatting.measureView(webview, ww, h);
            webview.layout(x, 0, x + ww, h);
            Formatting.measureView(spaceSaved, w, h);
            spaceSaved.layout(0, 0, w, h);
        }

        public void reanimate() {
            // Reloading the asset URL restarts the GIF from the start.
            webview.loadUrl("file:///android_asset/banner_yay.gif");
        }
    }
}

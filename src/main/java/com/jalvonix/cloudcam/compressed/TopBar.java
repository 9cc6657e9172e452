/*
 * Draws the orange header bar: a title, a subtitle showing space saved, an upload button that is
 * either a static icon or an animated GIF, an optional "+" import button with a dot badge, and a
 * banner overlay announcing new savings. The constructor builds every child and registers the bar
 * with AssetEventDispatcher. Upload and asset events then arrive on the main thread and call
 * refreshUploadButton and refreshSaved, which read the current totals from AssetStore.
 * lastUploadingCount carries state between refreshes, so the upload animation changes only when
 * uploading starts or stops. onLayout places every child by hand.
 */
package com.jalvonix.cloudcam.compressed;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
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
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.settings.Settings;
import com.jalvonix.cloudcam.ui.GifViewRepeatRange;
import com.jalvonix.cloudcam.ui.RotateImageView;
import com.jalvonix.cloudcam.ui.RoundedTextView;

import java.util.ArrayList;

public class TopBar extends ViewGroup implements AssetEventListener {

    private TextView titleText;
    private TextView subtitleText;
    private ImageView uploadButton;
    private GifViewRepeatRange gifUploadButton;
    /**
     * Starts at -1, which counts as "no uploads", so the first refresh that sees pending uploads
     * starts the animation, and one that sees none shows the static icon.
     */
    private int lastUploadingCount = -1;
    private TextView importButton;
    private RotateImageView assetBadge;
    private BubbleBar bubbleBar;
    Formatting formatting;
    /**
     * Milliseconds the savings banner stays in view before it hides or slides back; it is public,
     * static and not final.
     */
    public static int BANNER_DURATION = 3300;

    public TopBar(final Context context) {

        super(context);

        formatting = Formatting.getInstance(context);

        {
            // Same value as the import button's text color.
            setBackgroundColor(0xFFF57D3C);
        }

        {
            TextView text = new TextView(context);
            text.setTextColor(Color.WHITE);
            text.setTextSize(18.f);
            text.setTypeface(formatting.light);
            addView(text);
            titleText = text;
            titleText.setText(context.getString(R.string.upload_title));
        }

        {
            TextView text = new TextView(context);
            text.setTextColor(Color.WHITE);
            text.setTextSize(12.f);
            text.setTypeface(formatting.light);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(text);
            subtitleText = text;
            subtitleText.setText(context.getString(R.string.upload_subtitle));
        }

        {
            // One listener is shared by the static and animated upload views, so whichever is
            // visible opens the upload page; nothing happens while MainView.instance is null.
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(MainView.instance != null)
                        MainView.instance.showUploadPage();
                }
            };
            {
                ImageView imageView = new ImageView(context);

                imageView.setImageResource(R.drawable.bt_cloud_upload_complete);
                addView(imageView);
                uploadButton = imageView;

                uploadButton.setOnClickListener(onClickListener);
            }
            {
                // Laid out at the same bounds as the static icon; refreshUploadButton shows
                // exactly one of the two.
                GifViewRepeatRange gifView = new GifViewRepeatRange(context);

                gifView.loadGIFResource(context, R.raw.bt_cloud_upload);
                addView(gifView);
                gifUploadButton = gifView;
                gifUploadButton.setOnClickListener(onClickListener);
            }
        }

        {
            RoundedTextView textView = RoundedTextView.textOnly(context, "+", 35.0f, 0xFFF57D3C, formatting.normal, Gravity.CENTER);
            importButton = textView.setBubble(0xFFFFFFFF, 4, 4, -3);
            importButton.setPadding(formatting.pixels(5.f), formatting.pixels(-10.f), formatting.pixels(5.f), formatting.pixels(-7.f));
            // The button is always built and wired, because onLayout measures it and sizes the
            // upload buttons from it, but it is attached only when the setting is on.
            if(Settings.ENABLE_IMPORT.get(context)) addView(importButton);
            importButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (MainView.instance != null) {
                        MainView.instance.showImportPage();
                    }
                    // Opens the import page, logs the tap, then clears the stored badge state.
                    RestClient.getInstance(context).postLog(null, "import_plus", "location", "photos");
                    NativeAssetStore.clearBadgeState(context);
                }
            });
        }

        {
            assetBadge = new RotateImageView(context);
            assetBadge.setImageResource(R.drawable.red_dot_on_org_bg);
            assetBadge.setScaleType(ImageView.ScaleType.CENTER);
            // setScaleX and setScaleY exist only from API 11, so older devices draw the badge at
            // full size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                assetBadge.setScaleX(0.7f);
                assetBadge.setScaleY(0.7f);
            }
            refreshAssetBadge();
            addView(assetBadge);
        }

        {
            bubbleBar = new BubbleBar(context);
            addView(bubbleBar);
            // Hidden until showBubbles reveals it.
            bubbleBar.setVisibility(GONE);
        }

        // Replaces the upload title set above, just as refreshSaved below replaces the upload
        // subtitle.
        setText(getContext().getString(R.string.photos_title));
        // The dispatcher keeps only a weak reference, so registering does not keep this bar alive.
        AssetEventDispatcher.getInstance(context).addListener(this);
        refreshUploadButton();
        refreshSaved();
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        if (event.type == AssetEvent.Type.upload_queued ||
                event.type == AssetEvent.Type.upload_complete ||
                event.type == AssetEvent.Type.upload_failed) {
            refreshUploadButton();
        }
        // A capture arrives already compressed (created, with no optimized event).
        if (event.type == AssetEvent.Type.optimized ||
                event.type == AssetEvent.Type.created ||
                event.type == AssetEvent.Type.restored ||
                event.type == AssetEvent.Type.deleted
                ) {
            refreshSaved();
        }
    }

    /**
     * Counts the non-deleted gallery assets: uploaded ones, failed ones (failedUploadTime > 0) and
     * the rest as uploading; for example one uploaded, one failed and one other give uploading 1,
     * so the GIF plays.
     */
    private void refreshUploadButton() {
        ArrayList<Asset> assets = AssetStore.getInstance(getContext()).getGalleryAssets();
        int failedCount = 0;
        int uploadingCount = 0;
        int uploadedCount = 0;
        for (Asset a: assets) {
            if (a.deleted) continue;
            if (a.uploaded) uploadedCount++;
            else if (a.failedUploadTime > 0) failedCount++;
            else uploadingCount++;
        }
        if (uploadingCount > 0) {
            // Restarts the GIF only when going from none to some, so a burst of upload_queued
            // events does not restart it mid-cycle.
            if (lastUploadingCount <= 0) {
                gifUploadButton.resetAndPlay();
                gifUploadButton.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.GONE);
            }
        } else {
            // When the last upload ends, looping stops and the method runs again after 3000 ms; by
            // then lastUploadingCount is 0, so, unless uploads resumed, the else branch below
            // shows the static icon.
            if (lastUploadingCount > 0) {
                // let the animation finish its current cycle, then refresh again
                gifUploadButton.repeat = false;
                postDelayed(new Runnable() { public void run() { refreshUploadButton(); } }, 3000L);
            } else {
                gifUploadButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.VISIBLE);
                // Any failed upload switches the icon to the warning image.
                if (failedCount > 0)
                    uploadButton.setImageResource(R.drawable.bt_cloud_warning);
                else
                    uploadButton.setImageResource(R.drawable.bt_cloud_upload_complete);
            }
        }
        // Stored last, so the checks above compare against the previous call's count.
        lastUploadingCount = uploadingCount;
    }

    /**
     * Shows the total space saved from AssetStore, formatted by formatMB1 and put in place of
     * "[size]" in the savings string.
     */
    private void refreshSaved() {
        long savings = AssetStore.getInstance(getContext()).getSpaceSaved();
        subtitleText.setText(Formatting.internationalize(getContext(), R.string.photos_savings, "[size]", Formatting.formatMB1(savings)));
    }

    /**
     * Zero or negative savings show nothing; the banner text uses this amount, not the running
     * total.
     */
    public void showBubbles(long newSavings) {
        if (newSavings > 0) {
            String newSpaceSaved = Formatting.internationalize(getContext(), R.string.photos_savings, "[size]", Formatting.formatMB1(newSavings));
            bubbleBar.spaceSaved.setText(newSpaceSaved);
            // From API 12 the banner slides in with a property animation; older devices just show
            // it, restart the GIF and hide it after BANNER_DURATION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                showBubblesSlide();
            } else {
                bubbleBar.setVisibility(VISIBLE);
                bubbleBar.reanimate();
                postDelayed(new Runnable() { public void run() { bubbleBar.setVisibility(GONE); } }, BANNER_DURATION);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void showBubblesSlide() {
        // Minus the banner's own height, so it starts just above its laid-out place; before the
        // first layout the height is 0, so there is no slide.
        final int transY = -bubbleBar.getHeight();
        bubbleBar.setVisibility(VISIBLE);
        bubbleBar.setTranslationY(transY);
        bubbleBar.animate().translationY(0).setDuration(200).setInterpolator(new LinearInterpolator());
        // Restarts the GIF at 190 ms, just before the 200 ms slide ends.
        postDelayed(new Runnable() { public void run() { bubbleBar.reanimate(); } }, 190);
        postDelayed(new Runnable() {
            public void run() {
                // Slides back out; the view stays VISIBLE but translated out of sight, so with
                // 3300 ms it is fully shown from about 200 ms to 3300 ms.
                bubbleBar.animate().translationY(transY).setDuration(200).setInterpolator(new AccelerateInterpolator());
            }
        }, BANNER_DURATION);
    }

    public void setText(String text) {
        titleText.setText(text);
    }

    /**
     * While the stored "badgeClearedCount" is 0 (the default is "0"), the dot always shows; after
     * that it follows NativeAssetStore's badge state.
     */
    public void refreshAssetBadge() {
        long badgeClearedCount = Long.parseLong(Variables.getInstance(getContext(), Variables.IDENTIFICATION_STORE).getValue("badgeClearedCount", "0"));
        if (badgeClearedCount == 0) {
            assetBadge.setVisibility(VISIBLE);
        }
        else {
            assetBadge.setVisibility(NativeAssetStore.getBadgeState() ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Formatting formatting = Formatting.getInstance(getContext());

        final int w = right - left;
        final int h = bottom - top;

        int y;

        {
            // Title and subtitle are centered vertically as one block: with h=100, a 30 px title
            // and a 20 px subtitle, y=25, the title spans 25–55 and the subtitle 55–75.
            final int[] wh0 = Formatting.getViewSize(titleText);
            final int hh = Formatting.getViewHeight(subtitleText, w);

            int x = (w - wh0[0]) / 2;
            y = (h - wh0[1] - hh) / 2;
            titleText.layout(x, y, x + wh0[0], y + wh0[1]);

            y = titleText.getBottom();
            // The subtitle spans the full width; its CENTER_HORIZONTAL gravity centers the text.
            subtitleText.layout(0, y, w, y + hh);
        }

        {
            // The banner covers the whole bar and was added last, so it draws above every other
            // child.
            Formatting.measureView(bubbleBar, w, h);
            bubbleBar.layout(0, 0, w, h);
        }

        {
            final int inset = formatting.pixels(12.f);
            final int[] wh = Formatting.getViewSize(importButton);

            y = (h - wh[1]) / 2;
            // Vertically centered, with its right edge inset from the right side.
            importButton.layout(w - inset - wh[0], y, w - inset, (h + wh[1]) / 2);

            // the upload buttons take the size of the import button
            int x = inset;
            // The upload buttons sit at the top-left corner, inset on both axes, and are not
            // centered vertically.
            y = inset;
            Formatting.measureView(uploadButton, wh[0], wh[1]);
            uploadButton.layout(x, y, x + wh[0], y + wh[1]);
            Formatting.measureView(gifUploadButton, wh[0], wh[1]);
            gifUploadButton.layout(x, y, x + wh[0], y + wh[1]);

            final int[] wh2 = Formatting.getViewSize(assetBadge);
            // Centers the badge on the import button's top-right corner, using its width for both
            // axes: a 20 px wide badge reaches 10 px on each side of that corner.
            assetBadge.layout(importButton.getRight() - wh2[0] / 2, importButton.getTop() - wh2[0] / 2, importButton.getRight() + wh2[0] / 2, importButton.getTop() + wh2[0] / 2);

        }

    }

    /**
     * Banner overlay: a WebView that plays the banner GIF, with the savings text centered on top
     * of it.
     */
    private static class BubbleBar extends ViewGroup {

        private TextView spaceSaved;
        private WebView webview;

        public BubbleBar(Context context) {
            super(context);

            Formatting formatting = Formatting.getInstance(getContext());

            webview = new WebView(getContext());
            webview.setInitialScale(formatting.pixels(25.f));
            addView(webview);

            // Loads the GIF once at construction; showBubbles reloads it each time.
            reanimate();

            spaceSaved = RoundedTextView.textOnly(getContext(), "", 24.f, 0xFFFFFFFF, formatting.condensedBold, Gravity.CENTER);
            addView(spaceSaved);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            final int w = getWidth();
            final int h = getHeight();

            {
                // keep the banner image's 1500x192 aspect ratio
                int ww = h * 1500 / 192;
                // For example h=96 gives ww=750; when the bar is narrower than that, x is negative
                // and the image is clipped equally on both sides.
                int x = (w - ww) / 2;
                Formatting.measureView(webview, ww, h);
                webview.layout(x, 0, x + ww, h);
            }

            {
                Formatting.measureView(spaceSaved, w, h);
                spaceSaved.layout(0, 0, w, h);
            }
        }

        public void reanimate() {
            // Reloading the asset page restarts the GIF from its first frame; both showBubbles
            // paths call this.
            webview.loadUrl("file:///android_asset/banner_yay.gif");
        }
    }

}

/*
 * Shows the upload status screen: a TopBar above a ScrollView whose vertical list holds the
 * Wi-Fi-only toggle and four UploadSection cards for failed, uploading and uploaded assets and for
 * cloud usage. refresh recounts the gallery assets from AssetStore and rewrites every card. It
 * runs once in the constructor and again from onAssetEvent, after the view registers itself with
 * AssetEventDispatcher. lastUploadingCount carries state between refreshes and decides when the
 * uploading card is shown, animated, finished or hidden. Tapping the failed card resets and
 * requeues the failed uploads, then refreshes.
 */
package com.jalvonix.cloudcam.upload;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.faq.QuestionItem;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.settings.Settings;
import com.jalvonix.cloudcam.ui.ToggleHeader;

import java.util.ArrayList;

public class UploadView extends ViewGroup implements AssetEventListener {
    Formatting formatting;
    AssetStore assetStore;
    AssetTaskManager assetTaskManager;
    private TopBar topBar;
    private ScrollView scrollView;
    private LinearLayout scrollContent;
    private ToggleHeader toggleHeader;
    private UploadSection failedSection;
    private UploadSection uploadingSection;
    private UploadSection uploadedSection;
    private UploadSection cloudSection;
    /**
     * -1 matches no real count, so the first refresh always enters the uploading block, even when
     * nothing is uploading.
     */
    private int lastUploadingCount = -1;

    public UploadView(Context context) {
        super(context);

        formatting = Formatting.getInstance(context);
        assetStore = AssetStore.getInstance(context);
        assetTaskManager = AssetTaskManager.getInstance(context);

        setBackgroundColor(0xffffffff);

        topBar = new TopBar(context);
        addView(topBar);

        scrollView = new ScrollView(context);
        addView(scrollView);
        scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollContent);

        toggleHeader = new ToggleHeader(context);
        toggleHeader.setData(Settings.WIFI_ONLY,
                context.getString(R.string.upload_wifi_title),
                context.getString(R.string.upload_wifi_subtitle));
        scrollContent.addView(toggleHeader);

        failedSection = new UploadSection(context);
        failedSection.titleText.setText(context.getString(R.string.upload_fail_title));
        failedSection.countText.setTextColor(0x7f323c46);
        failedSection.typeText.setText(context.getString(R.string.upload_fail_content));
        failedSection.setIcon(R.drawable.ic_uploadfail);
        scrollContent.addView(failedSection);
        failedSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tell the asset store to clear the failed upload records,
                // then requeue them in the asset task manager.
                assetStore.resetFailedUploads(false);
                // refresh then recounts, so the card's count and visibility follow the store's new
                // state.
                assetStore.requeueTasks(AssetTaskManager.getInstance(getContext()));
                refresh();
            }
        });
        failedSection.textIcon.setText(context.getString(R.string.upload_fail_retry));

        uploadingSection = new UploadSection(context);
        uploadingSection.titleText.setText(context.getString(R.string.uploading_title));
        uploadingSection.typeText.setText(context.getString(R.string.uploading_content));
        scrollContent.addView(uploadingSection);
        int indexA, indexB;
        SpannableString sp;
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.uploaded_title) + " ");
        // indexA and indexB bound only the link text appended after the title and a space, so only
        // that part is clickable and opens the WHY_UPLOAD FAQ.
        indexA = sb.length();
        sb.append(context.getString(R.string.uploaded_link));
        indexB = sb.length();
        sp = new SpannableString(sb);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                MainView mainView = MainView.instance;
                if (mainView != null) {
                    mainView.showFaq(QuestionItem.WHY_UPLOAD);
                }
            }
        }, indexA, indexB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        uploadedSection = new UploadSection(context);
        uploadedSection.titleText.setText(sp);
        // LinkMovementMethod is what routes taps on a TextView to its ClickableSpans; without it
        // the link would not respond.
        uploadedSection.titleText.setMovementMethod(LinkMovementMethod.getInstance());
        uploadedSection.titleText.setLinkTextColor(0xff323c46);
        uploadedSection.typeText.setText(context.getString(R.string.uploaded_content));
        uploadedSection.setIcon(R.drawable.ic_uploaded);
        scrollContent.addView(uploadedSection);

        cloudSection = new UploadSection(context);
        cloudSection.titleText.setText(context.getString(R.string.upload_cloud_title));
        // Set here once, though the spanned text itself is rebuilt on each refresh.
        cloudSection.typeText.setMovementMethod(LinkMovementMethod.getInstance());
        cloudSection.typeText.setLinkTextColor(0x7f323c46);
        cloudSection.setIcon(R.drawable.ic_cloud_used);
        scrollContent.addView(cloudSection);

        // This first refresh runs before the view registers as a listener, so it shows the store's
        // state at construction.
        refresh();

        AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
        dispatcher.addListener(this);
    }

    private void refresh() {
        final ArrayList<Asset> assetList = AssetStore.getInstance(getContext()).getGalleryAssets();
        int failedUploadCount = 0;
        int uploadingCount = 0;
        int uploadedCount = 0;
        long uploadedBytes = 0;
        // Each non-deleted asset lands in exactly one bucket: uploaded first, then failed when
        // failedUploadTime is positive, otherwise still uploading. For example, one uploaded, one
        // failed, one pending and one deleted asset give 1, 1 and 1, and only uploaded assets add
        // originalFileSize to uploadedBytes.
        for (Asset asset : assetList) {
            if (asset.deleted) {
                continue;
            }
            if (asset.uploaded) {
                uploadedCount++;
                uploadedBytes += asset.originalFileSize;
            } else if (asset.failedUploadTime > 0) {
                failedUploadCount++;
            } else {
                uploadingCount++;
            }
        }

        // if there are failed upload, show the card.
        if (failedUploadCount == 0) {
            failedSection.setVisibility(View.GONE);
        } else {
            failedSection.setVisibility(View.VISIBLE);
            failedSection.countText.setText("" + failedUploadCount);
        }

        // while uploads are running, show gif animation. A running count is set up again on every
        // refresh, as the network or the Wi-Fi-only setting can change its icon and title.
        if (uploadingCount != lastUploadingCount || uploadingCount > 0) {
            // Traces: last 3 and now 0 sets the count, stops the gif looping and hides the card
            // after 3 seconds. A first refresh with 0 hides it at once, and last 0 with now 0
            // skips this block.
            if (uploadingCount == 0) {
                // only finish animation if it was running before
                if (lastUploadingCount > 0) {
                    uploadingSection.setCount(uploadingCount);
                    uploadingSection.finishGifAnimation();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the runnable fires, so a refresh that set a positive
                            // count in the meantime keeps the card shown.
                            if (uploadingSection.count <= 0) {
                                uploadingSection.setVisibility(View.GONE);
                            }
                        }
                    }, 3000L);
                } else {
                    uploadingSection.setVisibility(View.GONE);
                }
            } else {
                uploadingSection.setVisibility(View.VISIBLE);
                Asset.UploadState us = assetStore.getUploadStatus();
                // A WAITING_FOR_WIFI status is shown as waiting for Wi-Fi only when the Wi-Fi-only
                // setting is on, and otherwise as waiting for any network.
                if (us == Asset.UploadState.WAITING_FOR_WIFI) {
                    if (Settings.WIFI_ONLY.get(getContext())) {
                        uploadingSection.setIcon(R.drawable.ic_waiting4wifi);
                        uploadingSection.titleText.setText(getContext().getString(R.string.uploading_waiting_wifi));
                    } else {
                        uploadingSection.setIcon(R.drawable.ic_waiting4network);
                        uploadingSection.titleText.setText(getContext().getString(R.string.uploading_waiting_network));
                    }
                } else {
                    // setGif leaves an already visible gif running, so calling it on every refresh
                    // does not restart the animation.
                    uploadingSection.setGif(R.raw.ic_uploading);
                    uploadingSection.titleText.setText(getContext().getString(R.string.uploading_title));
                }
                uploadingSection.setCount(uploadingCount);
            }
            lastUploadingCount = uploadingCount;
        }

        uploadedSection.countText.setText("" + uploadedCount);

        // cloud space
        long cloudSpace = 50 * 1024 * 1024 * 1024L;
        // originalFileSize values summed as uploadedBytes, as a percentage of cloudSpace. For
        // example, 536,870,912 gives 1.0 and shows "1.0%". Values under 1 get two decimals, such
        // as "0.25%". String.format uses the default locale's decimal separator.
        float usedPct = 100f * uploadedBytes / cloudSpace;
        String usedPctStr;
        if (usedPct < 1f) {
            usedPctStr = String.format("%.2f", usedPct);
        } else {
            usedPctStr = String.format("%.1f", usedPct);
        }
        cloudSection.countText.setText(usedPctStr + "%");
        int indexA, indexB;
        SpannableString sp;
        StringBuilder sb = new StringBuilder();
        // The description and its link are rebuilt on every refresh because the used-space figure
        // changes. As above, the span covers only the appended link text, which opens the
        // MORE_SPACE FAQ.
        String s = Formatting.internationalize(getContext(),
                R.string.upload_cloud_content,
                "{#used_space}", Formatting.formatMB2(uploadedBytes),
                "{#total_space}", Formatting.formatMB2(cloudSpace));
        sb.append(s + " ");
        indexA = sb.length();
        sb.append(getContext().getString(R.string.upload_cloud_link));
        indexB = sb.length();
        sp = new SpannableString(sb);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                MainView mainView = MainView.instance;
                if (mainView != null) {
                    mainView.showFaq(QuestionItem.MORE_SPACE);
                }
            }
        }, indexA, indexB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cloudSection.typeText.setText(sp);

        // Text changes alter each card's runLayout height, so these sections are asked to lay out
        // again.
        uploadingSection.requestLayout();
        uploadedSection.requestLayout();
        cloudSection.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int y;

        int h1 = formatting.pixels(48);
        // UploadView inherits the default measurement, which does not measure children, so topBar
        // and scrollView are measured here before layout. The bar takes a fixed
        // formatting.pixels(48) and the scroll view gets the rest of the height.
        Formatting.measureView(topBar, width, h1);
        topBar.layout(0, 0, width, h1);

        y = h1;
        Formatting.measureView(scrollView, width, height - h1);
        scrollView.layout(0, y, width, height);
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // Only these six event types trigger a refresh; any other type is ignored.
        if (event.type == AssetEvent.Type.created
                || event.type == AssetEvent.Type.upload_complete
                || event.type == AssetEvent.Type.upload_failed
                || event.type == AssetEvent.Type.deleted
                || event.type == AssetEvent.Type.connectivity_changed
                || event.type == AssetEvent.Type.wifi_only_changed) {
            refresh();
        }
    }
}

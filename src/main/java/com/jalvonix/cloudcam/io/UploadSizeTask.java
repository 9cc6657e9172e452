package com.jalvonix.cloudcam.io;

import android.content.Context;

import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Tells the server the optimized size of an uploaded asset
 */
public class UploadSizeTask extends AssetTask {
    /**
     * Constructor
     *
     * @param context top level context for this application
     * @param asset {@link com.jalvonix.cloudcam.data.Asset}
     */
    public UploadSizeTask(Context context, Asset asset) {
        super(context, asset);
    }

    @Override
    public void run() {
        super.run();

        // A negative transcoded size is treated as unknown. The task fails without contacting the
        // server.
        if (asset.transcodedFileSize < 0) {
            onError();
        } else {
            // in rare cases, the transcoded file can be bigger than the file that was input.
            // when this happens we notify the server of the orignal size
            final long size = Math.min(asset.transcodedFileSize, asset.originalFileSize);

            RestClient.getInstance(context).postCompressedSize(asset.fileId, size, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
                    Trace.warn("successfully updated optimized size of " + size + " for " + asset.fileId);
                    // sizeUploaded is saved only after the server confirms the size.
                    asset.sizeUploaded = true;
                    asset.save(context);
                    onComplete();
                }

                @Override
                public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
                    Trace.error("postCompressedSize failed", error);
                    RestClient.getInstance(context).postErrorLog(responseBody, "location", "UploadSizeTask.run");
                    onError();
                    AssetEventDispatcher.getInstance(context).dispatch(new AssetEvent(asset, AssetEvent.Type.error));
                }
            });
        }
    }

    /**
     * Overridden to enforce settings. If upload not done, returns false
     *
     * @param haveWifi - true if in wifi mode
     * @param haveCell - true if cell data exists
     * @return true if the asset is uploaded and there is a wifi or cell connection
     */
    @Override
    public boolean canStart(boolean haveWifi, boolean haveCell) {
        // Requires uploaded, which the image upload sets before queuing this task. WIFI_ONLY is
        // not consulted here.
        return (asset.uploaded && (haveWifi || haveCell));
    }
}

/*
 * Callback that AssetEventDispatcher invokes on the main thread for each event.
 */
package com.jalvonix.cloudcam.data;

public interface AssetEventListener {
    public void onAssetEvent(AssetEvent assetEvent);
}

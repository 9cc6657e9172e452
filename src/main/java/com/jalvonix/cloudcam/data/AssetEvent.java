/*
 * Carries an asset change from producers to listeners: a Type, plus either one asset, a list of
 * assets or neither, depending on the constructor used. toString builds a log description from
 * whichever is set.
 */
package com.jalvonix.cloudcam.data;

import com.jalvonix.cloudcam.Formatting;

import java.util.List;

public class AssetEvent {
	public enum Type {
		created, deleted,
		optimized, restored,
		import_queued, imported,
		optimizing, restoring,
		action_canceled,
		upload_queued,
		upload_started, upload_complete, upload_failed,
		upload_part, video_ready,
		download_queued,
		download_started, progress, download_complete,
		state_restored,
		stats_received,
		error,
		connectivity_changed,
		wifi_only_changed,
		badge_changed
	}

	public Type type;

	public Asset asset;

	/**
	 * Set only by the list constructor; asset stays null then, which toString uses to pick its
	 * branch.
	 */
	public List<Asset> assets;

	public boolean spurious = false;

	public AssetEvent(Asset asset, Type type) {
        super();
        this.asset = asset;
        this.type = type;
    }

    public AssetEvent(Type type) {
    	super();
    	this.type = type;
    }

	public AssetEvent(List<Asset> assets, Type type) {
		super();
		this.assets = assets;
		this.type = type;
	}

    @Override
    public String toString() {
        String description;
        if (asset != null && type == Type.optimized) {
            // Bytes saved are the original size minus the transcoded size, or minus the file's
            // current length when transcodedFileSize is 0; for example 5,000,000 − 1,200,000 =
            // 3,800,000.
            long saved = asset .originalFileSize - (asset.transcodedFileSize == 0 ? asset.getFile().length() : asset.transcodedFileSize);
            if (asset.isVideo)
                description = "Video Optimized, you saved " + Formatting.formatMemory(saved);
            else
                description = "Image Optimized, you saved " + Formatting.formatMemory(saved);
        } else if (assets != null) {
        	int n = assets.size();
        	description = type.toString() + " " + n + (n == 1 ? " asset" : " assets");
        } else {
            if (asset != null) {
                if (asset.clientPath != null) {
                    // Shows only the last 8 characters of the client path.
                    description = type.toString() + " ..." + asset.clientPath.substring(asset.clientPath.length() - 8);
                } else {
                    description = type.toString() + " clientPath == null";
                }
            } else {
                description = type.toString() + " asset == null";
            }
        }
        return description;
    }
}

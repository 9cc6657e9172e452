/*
 * Shows the upload tab icon: empty, working, failed or done, each with an active variant used when
 * isBackupPage is set. The icon is set once when the button is built, then again on connectivity,
 * upload and delete events.
 */
package com.jalvonix.cloudcam.main;

import android.content.Context;
import android.widget.ImageView;

import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;

public class CloudButton extends ImageView implements AssetEventListener {

	private boolean isBackupPage = false;
	
	public CloudButton(Context context, boolean isBackupPage) {
		super(context);

		this.isBackupPage = isBackupPage;		
		refresh();
		AssetEventDispatcher.getInstance(context).addListener(this);
	}

	private void refresh() {
		int resource = 0;
		AssetStore assetStore = AssetStore.getInstance(getContext());
		if (assetStore.isEmpty()) {
			resource = isBackupPage ? R.drawable.tab_upload_empty_active : R.drawable.tab_upload_empty;
		}
		else {
			// Waiting for Wi-Fi counts as working. Any status other than the three named ones
			// falls to the done icon.
			switch (assetStore.getUploadStatus()) {
			case IN_PROGRESS:
			case WAITING_FOR_WIFI:
				resource = isBackupPage ? R.drawable.tab_upload_working_active : R.drawable.tab_upload_working;
				break;
			case INTERRUPTED:
				resource = isBackupPage ? R.drawable.tab_upload_fail_active : R.drawable.tab_upload_fail;
				break;
			default:
				resource = isBackupPage ? R.drawable.tab_upload_done_active : R.drawable.tab_upload_done;
				break;
			}
		}
		
		setImageResource(resource);
	}

	@Override
	public void onAssetEvent(AssetEvent event) {
		if (event.type == AssetEvent.Type.connectivity_changed || 
				event.type == AssetEvent.Type.upload_complete || 
				event.type == AssetEvent.Type.upload_queued || 
				event.type == AssetEvent.Type.upload_failed ||
				event.type == AssetEvent.Type.deleted) {
			refresh();
		}
	}
	
}

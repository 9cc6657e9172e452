package com.jalvonix.cloudcam.start;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.Device;
import com.jalvonix.cloudcam.main.MainActivity;

/**
 * J18, -Dsteps=push:import_daily_notif|upload_logs|transcode_complete: the push service delivers a
 * message of that type (transcode_complete names the newest video) as the platform's broadcast; the
 * app's receiver starts its service, which the platform runs. Prints the notification shown, the
 * logs the server got, and for transcode_complete the video's state.
 */
public class PushStep implements AppStart.Step {

	@Override
	public void run(AppHost host, MainActivity activity, String arg) throws Exception {
		Asset video = null;
		for (Asset asset : AssetStore.getInstance(activity).getAssets()) {
			if (asset.isVideo && (video == null || asset.createdTs > video.createdTs)) {
				video = asset;
			}
		}
		int logs = host.server.logs.size();
		String text = arg.equals("transcode_complete") && video != null
				? Device.push(arg, "fileId", video.fileId) : Device.push(arg);
		AppHost.run(3000);
		System.out.println("notification: " + text);
		System.out.println("logs posted: " + host.server.logs.subList(logs, host.server.logs.size()));
		if (arg.equals("transcode_complete") && video != null) {
			System.out.println("video " + video.fileId + ": transcoded " + video.transcoded + ", optimized " + video.optimized
					+ ", " + video.getFile().length() + " bytes of " + video.originalFileSize);
		}
	}
}

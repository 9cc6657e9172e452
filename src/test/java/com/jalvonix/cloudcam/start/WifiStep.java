package com.jalvonix.cloudcam.start;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTask;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.io.Device;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.settings.Settings;

/**
 * J15, -Dsteps=wifi:on|off|only: Wi-Fi comes up (on) or only mobile data is left (off), as the
 * platform reports and broadcasts it; "only" is mobile data with the Wi-Fi-only setting switched on.
 * Prints the queue's view of the network, its tasks after a few seconds, and the uploads the server has.
 */
public class WifiStep implements AppStart.Step {

	@Override
	public void run(AppHost host, MainActivity activity, String arg) throws Exception {
		if (arg.equals("only")) {
			Settings.WIFI_ONLY.set(activity, true);
		}
		Device.network(arg.equals("on"), true);
		AppHost.run(3000);
		AssetTaskManager tasks = AssetTaskManager.getInstance(activity);
		System.out.println("network: wifi " + tasks.wifiConnected + ", mobile " + tasks.cellConnected
				+ ", Wi-Fi only " + Settings.WIFI_ONLY.get(activity));
		for (Asset asset : AssetStore.getInstance(activity).getAssets()) {
			for (AssetTask task : tasks.getTasksByAsset(asset)) {
				System.out.println("task " + task.getClass().getSimpleName() + " " + asset.getFile().getName()
						+ (task.running ? " running" : " waiting"));
			}
		}
		System.out.println("server uploads: " + host.server.files.keySet());
	}
}

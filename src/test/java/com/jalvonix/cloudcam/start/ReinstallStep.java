package com.jalvonix.cloudcam.start;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.Device;
import com.jalvonix.cloudcam.main.MainActivity;

import org.robolectric.shadows.BackupDataEntity;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J21 and J16, -Dsteps=reinstall: the backup service backs the app up through its agent, the app is
 * removed and installed again (its preference files gone, its media folder kept), the backup
 * restored, and the app started again. Prints the backup, the restored user and the rebuilt assets.
 */
public class ReinstallStep implements AppStart.Step {

	@Override
	public void run(AppHost host, MainActivity activity, String arg) throws Exception {
		List<BackupDataEntity> backup = Device.backup();
		for (BackupDataEntity entity : backup) {
			System.out.println("backed up " + entity.key() + " (" + entity.dataSize() + " bytes)");
		}
		host.controller.pause().stop().destroy();
		Device.reinstall(backup, Variables.IDENTIFICATION_STORE, Variables.PREFERENCES_STORE, Variables.ASSETS_STORE);
		System.out.println("restored user " + User.getUserId(activity) + ", synced " + Variables.getSynced(activity));
		final MainActivity restarted = host.start();
		AppHost.runUntil(60000, new Callable<Boolean>() {
			public Boolean call() {
				return Variables.getSynced(restarted);
			}
		});
		List<Asset> assets = AssetStore.getInstance(restarted).getAssets();
		System.out.println("synced " + Variables.getSynced(restarted) + ", " + assets.size() + " assets rebuilt from listuploads:");
		for (Asset asset : assets) {
			System.out.println("  " + asset.getFile().getName() + " fileId " + asset.fileId + ", " + (asset.isVideo ? "video" : "photo")
					+ ", taken " + new Date(asset.createdTs) + ", " + asset.getFile().length() + " of " + asset.originalFileSize
					+ " bytes, optimized " + asset.optimized);
		}
	}
}

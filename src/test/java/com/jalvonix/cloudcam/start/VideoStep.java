/*
 * Records one clip end to end and reports on it twice: once after the part upload and once after
 * the optimized copy. Recorder starts recording through the camera page, and the main looper is
 * advanced so the recording runs for a while. Recorder.stop then puts the given mp4 in the output
 * file and returns the asset. The step waits for the upload and compares the server's original
 * with the file, then fires the task alarm once transcoding is done and compares the local file
 * with the server's small copy.
 */
package com.jalvonix.cloudcam.start;

import android.widget.TextView;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.camera.CameraPreview;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.io.UploadVideoPartTask;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.stubs.server.BackendServer;
import com.jalvonix.cloudcam.video.Recorder;

import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * J5, -Dsteps=video:/path/to/clip.mp4: records a video through the camera page with that file as
 * what the recorder writes, then waits for the part upload and the optimized copy; prints the parts,
 * the fileId and the sizes.
 */
public class VideoStep implements AppStart.Step {

	@Override
	public void run(final AppHost host, final MainActivity activity, String arg) throws Exception {
		File mp4 = new File(arg);
		byte[] original = Files.readAllBytes(mp4.toPath());
		// Registers the 480p profiles again before recording starts.
		Recorder.profiles();
		CameraPreview preview = (CameraPreview) activity.mainView.cameraView.preview;
		File out = Recorder.start(activity);
		// Advances main-thread time by 3.5 s, so delayed work has run before the counter text and
		// recorder state are printed.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		System.out.println("recording to " + out.getName() + ": " + preview.isRecording() + ", counter "
				+ ((TextView) Recorder.field(activity.mainView.cameraView, "videoCounter")).getText()
				+ ", recorder state " + shadowOf(Recorder.recorder(preview)).getState() + " (recording is "
				+ ShadowMediaRecorder.STATE_RECORDING + ")");
		final Asset asset = Recorder.stop(activity, mp4, out);
		System.out.println("asset " + asset.clientId + ": " + asset.originalFileSize + " bytes, "
				+ asset.originalWidth + "x" + asset.originalHeight);

		// A one-element array lets the anonymous Callable write it. It keeps the last non-null
		// chunkEtags seen while waiting, so a later null does not erase it.
		final String[][] etags = new String[1][];
		AppHost.runUntil(60000, new Callable<Boolean>() {
			public Boolean call() {
				etags[0] = asset.chunkEtags != null ? asset.chunkEtags : etags[0];
				return asset.uploaded;
			}
		});
		StringBuilder parts = new StringBuilder();
		// These are the expected part sizes. With a chunkSize of 6 MiB (6291456) and a
		// 14500000-byte file, at is 0, 6291456 and 12582912, giving "6291456 + 6291456 + 1917088".
		// An empty file gives an empty string.
		for (long at = 0; at < original.length; at += UploadVideoPartTask.chunkSize) {
			parts.append(parts.length() == 0 ? "" : " + ").append(Math.min(UploadVideoPartTask.chunkSize, original.length - at));
		}
		System.out.println("uploaded: " + asset.uploaded + ", fileId " + asset.fileId + ", parts of " + parts
				+ " bytes, ETags " + (etags[0] == null ? "?" : Arrays.toString(etags[0])));
		BackendServer.FileRecord f = host.server.files.get(asset.fileId);
		// Without a server record there is nothing to compare, and no transcode to wait for.
		if (f == null) {
			return;
		}
		System.out.println("server original " + host.server.objects.get(f.key).length + " bytes, same as the file: "
				+ Arrays.equals(original, host.server.objects.get(f.key)));

		Recorder.alarmAfterTranscode(host, activity);
		AppHost.runUntil(60000, new Callable<Boolean>() {
			public Boolean call() {
				return asset.optimized;
			}
		});
		byte[] local = Files.readAllBytes(out.toPath());
		// With no smallKey on the record, the report says "none" instead of comparing bytes.
		byte[] small = f.smallKey == null ? null : host.server.objects.get(f.smallKey);
		System.out.println("optimized: " + asset.optimized + ", local file " + local.length + " bytes (server's small copy "
				+ (small == null ? "none" : small.length + " bytes, same: " + Arrays.equals(small, local))
				+ "), transcodedFileSize " + asset.transcodedFileSize + ", saved " + asset.getSpaceSavings());
	}
}

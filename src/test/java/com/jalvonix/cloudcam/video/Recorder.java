package com.jalvonix.cloudcam.video;

import android.app.AlarmManager;
import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.view.View;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.background.BackgroundService;
import com.jalvonix.cloudcam.camera.CameraPreview;
import com.jalvonix.cloudcam.camera.CameraRig;
import com.jalvonix.cloudcam.camera.CameraView;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.io.AssetTask;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.stubs.server.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of recording a video, for the tests and the start step: the cameras and their
 * camcorder profiles, the .mp4 a recorder writes (made with ffmpeg), the CLOSE_WRITE event the
 * platform sends the app's file observer once the recorder has closed the file, and the task alarm
 * going off. The rest is the app's own code, driven through the camera page's buttons.
 */
public final class Recorder {

	private Recorder() {
	}

	/** The cameras (CameraRig) and their camcorder profiles, as a device reports them. */
	public static void install() {
		CameraRig.install();
		profiles();
	}

	/** A 480p camcorder profile for each camera. */
	public static void profiles() {
		for (int id = 0; id < 2; id++) {
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
					CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
					2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
		}
	}

	/** A noisy 4 s 640x480 mpeg4 clip of about 14.5 MB, so its upload takes three 6 MiB parts. */
	public static File makeMp4(File dir) throws Exception {
		File mp4 = new File(dir, "clip.mp4");
		Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=duration=4:size=640x480:rate=30,noise=alls=30:allf=t", "-c:v", "mpeg4", "-q:v", "2",
				mp4.getPath()).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		if (p.waitFor() != 0 || mp4.length() == 0) {
			throw new IllegalStateException("ffmpeg could not make " + mp4);
		}
		return mp4;
	}

	/** Video tab, then the capture button; returns the file the app told the recorder to write. */
	public static File start(MainActivity activity) throws Exception {
		CameraView cameraView = activity.mainView.cameraView;
		((View) field(cameraView, "tabs")).performClick();
		((View) field(cameraView, "captureButton")).performClick();
		CameraPreview preview = (CameraPreview) cameraView.preview;
		if (!preview.isRecording()) {
			throw new IllegalStateException("recording did not start");
		}
		return new File(shadowOf(recorder(preview)).getOutputPath());
	}

	/**
	 * The recorder writes mp4's bytes to out, the capture button stops it, and the platform tells the
	 * observers of out's folder that the file was closed. Returns the asset the app made of it.
	 */
	public static Asset stop(MainActivity activity, File mp4, File out) throws Exception {
		Files.copy(mp4.toPath(), out.toPath());
		describe(out);
		CameraView cameraView = activity.mainView.cameraView;
		((View) field(cameraView, "captureButton")).performClick();
		for (Object observer : (List<?>) field(cameraView.preview, "fileObservers")) {
			if (out.getParent().equals(field(observer, "mediaDirectoryPath"))) {
				((FileObserver) observer).onEvent(FileObserver.CLOSE_WRITE, out.getName());
			}
		}
		return AssetStore.getInstance(activity).getByPath(out.getPath());
	}

	/** A whole recording: start, the recorder's output, stop. */
	public static Asset record(MainActivity activity, File mp4) throws Exception {
		return stop(activity, mp4, start(activity));
	}

	/** What the platform's media framework reads from the file: its frame size and length (ffprobe). */
	static void describe(File mp4) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
				"stream=width,height:format=duration", "-of", "default=nw=1:nk=1", mp4.getPath()).start();
		java.util.Scanner values = new java.util.Scanner(p.getInputStream());
		String width = values.next(), height = values.next(), seconds = values.next();
		p.waitFor();
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
		ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
				String.valueOf(Math.round(Double.parseDouble(seconds) * 1000)));
	}

	public static MediaRecorder recorder(CameraPreview preview) throws Exception {
		return (MediaRecorder) field(preview.mediaRecorder, "recorder");
	}

	/** The app's task alarm going off: the platform starts the service its PendingIntent names. */
	public static void alarm(Context context) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		if (next != null) {
			Robolectric.buildService(BackgroundService.class, shadowOf(next.operation).getSavedIntent())
					.create().startCommand(0, 1);
		}
	}

	/**
	 * The next alarm, five minutes on: by then the app's running tasks have ended and the server
	 * has long finished transcoding, so this waits for both (at most 60 s), then the alarm goes off.
	 */
	public static void alarmAfterTranscode(final AppHost host, final Context context) {
		AppHost.runUntil(60000, new Callable<Boolean>() {
			public Boolean call() {
				AssetTaskManager tasks = AssetTaskManager.getInstance(context);
				for (Asset asset : AssetStore.getInstance(context).getAssets()) {
					AssetTask task = tasks.getTaskByAsset(asset);
					if (task != null && task.running) {
						return false;
					}
				}
				synchronized (host.server.files) {
					for (BackendServer.FileRecord f : host.server.files.values()) {
						if (f.video && f.smallKey == null && !f.transcodeFailed) {
							return false;
						}
					}
					return true;
				}
			}
		});
		alarm(context);
	}

	/** The ETag a store gives a part: the quoted MD5 of bytes [from, to) of the file. */
	public static String etag(byte[] file, int from, int to) throws Exception {
		StringBuilder hex = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(file, from, to))) {
			hex.append(String.format("%02x", b));
		}
		return hex.append('"').toString();
	}

	public static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}

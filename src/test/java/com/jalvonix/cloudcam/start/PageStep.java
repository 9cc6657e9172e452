package com.jalvonix.cloudcam.start;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.faq.QuestionItem;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.ToggleSwitch;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * J2, J3, J10-J14, -Dsteps=page:NAME: what a user does to move around, through the app's own keys,
 * buttons and MainView.show*Page methods. NAME is menu (the MENU key), upload, faq (as the upload
 * page's space link opens it), settings, details, register, back (the Back key), photos (the camera
 * page's thumbnail), camera (the photos page's capture button), start or skip (the splash's buttons).
 * Prints the page shown on top and the texts it shows.
 */
public class PageStep implements AppStart.Step {

	@Override
	public void run(AppHost host, MainActivity ignored, String arg) throws Exception {
		MainActivity activity = host.controller.get();
		MainView mainView = activity.mainView;
		if (arg.equals("menu")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		} else if (arg.equals("upload")) {
			mainView.showUploadPage();
		} else if (arg.equals("faq")) {
			mainView.showFaq(QuestionItem.MORE_SPACE);
		} else if (arg.equals("settings")) {
			mainView.showSettingsPage();
		} else if (arg.equals("details")) {
			mainView.showDetailsPage(-1);
		} else if (arg.equals("register")) {
			mainView.showRegisterPage();
		} else if (arg.equals("back")) {
			activity.onBackPressed();
		} else if (arg.equals("photos")) {
			mainView.cameraView.imagePreview.performClick();
		} else if (arg.equals("camera")) {
			click(mainView.getPhotosView(), "Camera Capture Button");
		} else if (arg.equals("start") || arg.equals("skip")) {
			click(mainView.getActiveView(), arg.equals("start") ? "Get started" : "Skip");
		} else {
			throw new IllegalArgumentException("page: menu|upload|faq|settings|details|register|back|photos|camera|start|skip");
		}
		AppHost.run(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // delayed work and layout
		View top = mainView.getActiveView();
		System.out.println("shown: " + (top == mainView.viewPager
				? (mainView.getPageIndex() == 0 ? "photos page" : "camera page") : top.getClass().getSimpleName())
				+ (activity.isFinishing() ? " (the app is leaving)" : ""));
		if (top != mainView.viewPager) {
			StringBuilder texts = new StringBuilder();
			collect(top, texts);
			System.out.println("texts:" + texts);
		}
	}

	/** Clicks the view under root whose text or description is the given one. */
	private static void click(View root, String label) {
		if (label.equals(root.getContentDescription())
				|| (root instanceof TextView && label.equals(((TextView) root).getText().toString()))) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				click(((ViewGroup) root).getChildAt(i), label);
			}
		}
	}

	/** The shown texts and switches, in drawing order; a list shows the rows on screen. */
	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown() || (view.getParent() instanceof ListView && (view.getBottom() <= 0
				|| view.getTop() >= ((View) view.getParent()).getHeight()))) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		} else if (view instanceof ToggleSwitch) {
			texts.append(((ToggleSwitch) view).getValue() ? " [on]" : " [off]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

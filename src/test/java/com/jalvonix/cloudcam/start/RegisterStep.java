/*
 * Runs a sign-up through the Register page's own fields and button against the stub server. The
 * page's first two EditText children are filled in order, and the title is read from the first
 * child group. After the tap, the step waits for either a dialog or a title other than "Sign up",
 * then prints the server's record for the current user.
 */
package com.jalvonix.cloudcam.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvonix.cloudcam.AppHost;
import com.jalvonix.cloudcam.AppStart;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.main.MainActivity;
import com.jalvonix.cloudcam.register.RegisterView;
import com.jalvonix.cloudcam.stubs.server.BackendServer;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * J14, -Dsteps=register:EMAIL:PASSWORD: the user opens the Register page (MainView.showRegisterPage),
 * types the email and password and taps "Sign up with email". Prints the page's title and any dialog
 * after the server's answer, and the server's record of the user.
 */
public class RegisterStep implements AppStart.Step {

	@Override
	public void run(AppHost host, MainActivity ignored, String arg) throws Exception {
		MainActivity activity = host.controller.get();
		activity.mainView.showRegisterPage();
		AppHost.run(200);
		RegisterView register = activity.mainView.registerView;
		String[] entries = (arg + ":").split(":", -1);
		// Only direct children are scanned, and at most two are filled: the first EditText gets
		// the email, the second the password.
		for (int i = 0, entry = 0; i < register.getChildCount() && entry < 2; i++) {
			if (register.getChildAt(i) instanceof EditText) {
				((EditText) register.getChildAt(i)).setText(entries[entry++]);
			}
		}
		ArrayList<View> submit = new ArrayList<View>();
		register.findViewsWithText(submit, "Sign up with email", View.FIND_VIEWS_WITH_TEXT);
		TextView title = (TextView) ((ViewGroup) register.getChildAt(0)).getChildAt(0);
		// Clears dialogs from earlier steps, so getLatestAlertDialog below only sees one that the
		// tap caused.
		ShadowAlertDialog.reset();
		if (submit.isEmpty()) {
			System.out.println("register page: " + title.getText() + ", no sign-up form (an account is linked)");
			return;
		}
		submit.get(0).performClick();
		AppHost.runUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				|| !"Sign up".equals(title.getText().toString()));
		System.out.println("register page: " + title.getText() + (ShadowAlertDialog.getLatestAlertDialog() == null
				? "" : ", dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		BackendServer.User user = host.server.users.get(User.getUserId(activity));
		System.out.println("server user " + user.userId + ": webEmail=" + user.webEmail + " webPassword=" + user.webPassword);
	}
}

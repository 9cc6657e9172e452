/*
 * Reads and writes the user's identity values through the identification store of Variables,
 * decides whether registration is needed, and wipes local state on logout. resetUser clears
 * assets, preferences, login data and queued tasks. It then sets the force-register flag in the
 * now-empty preferences store. Because of that flag, the next needsToRegister call wipes
 * identification again and returns true, clearing the flag as it does so.
 */
package com.jalvonix.cloudcam.data;

import android.content.Context;

import com.jalvonix.cloudcam.MainApplication;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.io.AssetTaskManager;

public class User
{
	public static final int minPasswordLength = 6;

	// identification variable keys
	public static final String 	USER_ID 				= "userId",
								PASSWORD 				= "password",
								EMAIL 					= "email",
								USERNAME 				= "username";

	public static final String 	WEB_CREDENTIAL_EMAIL 	= "webCredentialEmail",
								WEB_CREDENTIAL_FACEBOOK_ID = "webCredentialFacebookId";

	// qa key for force the log out
	public static final String 	FORCE_REGISTER = "forceRegister";


	/**
	 * Gives an empty string when no id is stored, which needsToRegister treats as unregistered.
	 */
	public static String getUserId(Context context) { return Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(USER_ID, ""); }

	public static void setUserId(Context context, String newValue) { Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(USER_ID, newValue); }

	public static String getPassword(Context context) { return Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(PASSWORD, ""); }

	public static void setPassword(Context context, String newValue) { Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(PASSWORD, newValue); }

	public static String getEmail(Context context) { return Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(EMAIL, ""); }

	public static void setEmail(Context context, String newValue) { Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(EMAIL, newValue); }

	public static String getUsername(Context context) { return Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(USERNAME, ""); }

	public static void setUsername(Context context, String newValue) { Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(USERNAME, newValue); }

	/**
	 * Gives null rather than an empty string when unset, unlike the identity getters above.
	 */
	public static String getWebCredentialEmail(Context context) { return Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(WEB_CREDENTIAL_EMAIL, null); }

	public static void setWebCredentialEmail(Context context, String newValue) { Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(WEB_CREDENTIAL_EMAIL, newValue); }

	public static String getWebCredentialFacebookId(Context context) { return Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(WEB_CREDENTIAL_FACEBOOK_ID, null); }

	public static void setWebCredentialFacebookId(Context context, String newValue) { Variables.getInstance(context, Variables.IDENTIFICATION_STORE).setValue(WEB_CREDENTIAL_FACEBOOK_ID, newValue); }


	/**
	 * A set force flag wins: the flag is cleared and the identification store wiped, then true is
	 * returned. Otherwise the result is true when either the stored user id or the stored password
	 * is empty.
	 */
	public static boolean needsToRegister(Context context)
	{
		boolean register = false;

		Variables preferencesStore = Variables.getInstance(context, Variables.PREFERENCES_STORE);
		if(preferencesStore.getValue(FORCE_REGISTER, false))
		{
			Trace.warn("FORCING REGISTRATION for QA LOGOUT");
			// Cleared before the reset so the forced path runs only once.
			preferencesStore.setValue(FORCE_REGISTER, false);
			resetData(context);

			register = true;
		}
		else
		{
			String password = Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(PASSWORD, "");
			String userId = Variables.getInstance(context, Variables.IDENTIFICATION_STORE).getValue(USER_ID, "");

			if ("".equals(userId) || "".equals(password))
			{
				register = true;
			}
		}

		return register;
	}

	public static void resetData(Context context)
	{
		Variables.getInstance(context, Variables.IDENTIFICATION_STORE).removeAllValues();
	}

	public static void resetUser(Context context)
	{
		Trace.warn("LOGGING OUT");

		// Preferences are cleared before FORCE_REGISTER is written below; the other order would
		// wipe the flag.
		resetAssets();
		resetPreferences();
		resetLogin();
		resetTasks();

		// setting the debug variable to force a log out
		Variables.getInstance(context, Variables.PREFERENCES_STORE).setValue(FORCE_REGISTER, true);

		// exiting application
		MainApplication.closeAllActivities();
		MainApplication.initialized = false;
	}

	/**
	 * Clears both the persisted asset records and the in-memory AssetStore.
	 */
	public static void resetAssets()
	{
		// These reset helpers use MainApplication.instance instead of a passed context, so that
		// instance must already be set.
		Variables.getInstance(MainApplication.instance, Variables.ASSETS_STORE).removeAllValues();
		AssetStore.clear();
	}

	public static void resetLogin()
	{
		Variables.getInstance(MainApplication.instance, Variables.IDENTIFICATION_STORE).removeAllValues();
	}

	public static void resetPreferences()
	{
		(Variables.getInstance(MainApplication.instance, Variables.PREFERENCES_STORE)).removeAllValues();
	}

	public static void resetTasks()
	{
		AssetTaskManager assetTaskManager = AssetTaskManager.getInstance(MainApplication.instance);
		assetTaskManager.removeAllTasks();
	}
}

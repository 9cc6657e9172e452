/*
 * Enumerates boolean app settings stored in the preferences store under each entry's key, together
 * with header and description text, a QA-only flag, production and QA defaults, and an optional
 * callback. set writes the value and then runs that entry's callback, so side effects such as task
 * rechecks follow every change. get reads the stored value, except for QA-only entries outside QA,
 * which always return their production default.
 */
package com.jalvonix.cloudcam.settings;

import android.content.Context;

import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.chathead.ChatHeadService;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.io.RestClient;

public enum Settings {
  ENABLE_CHAT_HEAD(
      ChatHeadService.CHAT_HEAD_ENABLED,
      R.string.settings_chat_head_header,
      R.string.settings_chat_head_description,
      false,
      new ContextRunnable() { void run(Context context) {
        if (ChatHeadService.instance != null) {
          Variables v = Variables.getInstance(context, Variables.PREFERENCES_STORE);
          v.setValue(ChatHeadService.CHAT_HEAD_DISMISSED_TIME, 0L);
          ChatHeadService.instance.refresh();
        }
      }
      },
      true,
      true
  ),

  WIFI_ONLY(
      "wifiOnly",
      R.string.settings_wifi_only_header,
      R.string.settings_wifi_only_description,
      false,
      new ContextRunnable() { void run(Context context) {
        // Rechecks whether a queued asset task may start, then tells listeners that the Wi-Fi rule
        // changed.
        AssetTaskManager.getInstance(context).checkStartTask();
        AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
        dispatcher.dispatch(new AssetEvent(AssetEvent.Type.wifi_only_changed));
        {
          String key = "wifiOnly";
          Variables v = Variables.getInstance(context, Variables.PREFERENCES_STORE);
          // Reads back the value that set has just stored, so the log records the new state.
          boolean value = v.getValue(Settings.WIFI_ONLY.key, Settings.WIFI_ONLY.prodDefault);
          RestClient.getInstance(context).postLog(
              null,
              "info/wifi-toggle",
              key, Boolean.valueOf(value)
          );
        }
      }
      },
      false,
      false
  ),

  ENABLE_IMPORT(
      "enableImport",
      "ENABLE IMPORT",
      "after restarting",
      true,
      null,
      true,
      true
  ),

  ENABLE_NUF(
      "enableNuf",
      "NUF",
      "always shown",
      true,
      null,
      false,
      false
  ),

  ENABLE_TRACE(
      "enableTrace",
      "TRACE",
      "app execution",
      true,
      null,
      false,
      true
  ),

  LOG_SNAP_ATTEMPTS(
      "logSnapAttempts",
      "LOG",
      "unlimited capture attempts",
      true,
      null,
      false,
      true
  ),

  SPLASH_SCREEN_ALWAYS(
      "splashScreenAlways",
      "SPLASH SCREEN",
      "always shown",
      true,
      null,
      false,
      false
  ),

  FAIL_UPLOADS(
      "failUploads",
      "FAIL UPLOADS",
      "no matter what",
      true,
      null,
      false,
      false
  ),

  SIMULATE_LOW_FREE_SPACE(
      "simulateLowFreeSpace",
      "LOW FREE SPACE",
      "simulated to 12MB",
      true,
      null,
      false,
      false
  ),

  FAST_THUMBNAIL(
      "fastThumbnail",
      "UPDATE THUMBNAIL",
      "asap after animation",
      true,
      null,
      true,
      true
  );

  public String key;
  /**
   * Either a string resource id as an Integer or a literal String; header and description resolve
   * it by type.
   */
  public Object headerId;
  public Object descriptionId;
  /**
   * When true, the entry is hidden in the settings screen and get ignores stored values, unless
   * running as QA.
   */
  public boolean qaOnly;
  public ContextRunnable onUpdated;
  public boolean prodDefault;
  public boolean qaDefault;

  private Settings(
      String key,
      Object headerId,
      Object descriptionId,
      boolean qaOnly,
      ContextRunnable onUpdated,
      boolean prodDefault,
      boolean qaDefault
  ) {
    this.key = key;
    this.headerId = headerId;
    this.descriptionId = descriptionId;
    this.qaOnly = qaOnly;
    this.onUpdated = onUpdated;
    this.prodDefault = prodDefault;
    this.qaDefault = qaDefault;
  }

  public boolean get(Context context) {
    boolean value;
    // The literal "prod" never contains "qa", so isQA is false and prodDefault is the fallback
    // here.
    boolean isQA = "prod".contains("qa");
    if (isQA || !qaOnly) {
      Variables v = Variables.getInstance(context, Variables.PREFERENCES_STORE);
      value = v.getValue(key, isQA ? qaDefault : prodDefault);
    }
    else {
      value = prodDefault;
    }
    return value;
  }


  /**
   * The value is written before onUpdated runs, so callbacks that read the store see the new
   * value.
   */
  public void set(Context context, boolean value) {
    Variables v = Variables.getInstance(context, Variables.PREFERENCES_STORE);
    v.setValue(key, value);
    if (onUpdated != null) {
      onUpdated.run(context);
    }
  }

  private abstract static class ContextRunnable {
    abstract void run(Context context);
  }

  String header(Context context) {
    return (headerId instanceof Integer)
        ? context.getString((Integer)headerId)
        : (String)headerId;
  }

  /**
   * Uses headerId's type to choose between a resource lookup and a literal, and for every entry
   * the two fields share a type.
   */
  String description(Context context) {
    return (headerId instanceof Integer)
        ? context.getString((Integer)descriptionId)
        : (String)descriptionId;
  }
}

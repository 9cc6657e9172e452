/*
 * Settings panel with an orange strip, a "Settings" header and two toggle rows, one labelled for
 * optimizing and one for restoring over Wi-Fi only. Both rows read and write the same stored
 * Settings.WIFI_ONLY flag. A tap on either row flips the value, refreshes both switches from
 * storage and asks AssetTaskManager to re-check whether a task should start. A confirmation dialog
 * can also clear the current user through User.resetUser.
 */
package com.jalvonix.cloudcam.info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.settings.Settings;

public class SettingsSection extends ViewGroup
{

    private View orangeBar;

    private SectionHeader header;

    private ToggleText wifiOptimize;
    private ToggleText wifiRestore;

    public SettingsSection(Context context)
    {
        super(context);

        orangeBar = new View(context);
        orangeBar.setBackgroundColor(0xFFF57D3C);
        addView(orangeBar);

        header = new SectionHeader(context);
        header.setText("Settings");
        addView(header);

        wifiOptimize = new ToggleText(context);
        wifiOptimize.setText("OPTIMIZE", "Through Wifi Only");
        addView(wifiOptimize);
        wifiOptimize.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleWifiOnlyUpload();
            }
        });

        wifiRestore = new ToggleText(context);
        addView(wifiRestore);
        wifiRestore.setText("RESTORE", "Through Wifi Only");
        wifiRestore.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleWifiOnlyDownload();
            }
        });

        // Syncs the switches with the stored flag so they show the saved value from the first
        // draw.
        updateWifiOptimize();
        updateWifiRestore();
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        final Formatting formatting = Formatting.getInstance(getContext());
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (h <= 0)
        {
            // No height given, use 200.
            h = formatting.pixels(200);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int w = r - l;
        final int h = b - t;
        int x, y, ww, hh;

        final Formatting formatting = Formatting.getInstance(getContext());

        // All offsets go through Formatting.pixels, so the numbers below are in its units rather
        // than raw pixels.
        final int pad = formatting.pixels(20);

        final int orangeBarH = formatting.pixels(6);
        final int barH = formatting.pixels(44);

        // Orange bar.
        Formatting.measureView(orangeBar, w, orangeBarH);
        orangeBar.layout(0, 0, w, orangeBarH);

        // Header bar.
        Formatting.measureView(header, w, barH);
        x = 0;
        y = orangeBarH;
        header.layout(x, y, x + w, y + barH);

        // Optimize.
        x = pad;
        // Rows stack from the top: 6 for the strip, 44 for the header, then a pad of 20. Each row
        // is 40 high and w - 40 wide, leaving a 20-unit margin on both sides.
        y = header.getBottom() + pad;
        ww = w - x - pad;
        hh = formatting.pixels(40);
        Formatting.measureView(wifiOptimize, ww, hh);
        wifiOptimize.layout(x, y, x + ww, y + hh);

        // Restore.
        y = wifiOptimize.getBottom() + formatting.pixels(8);
        // The restore row sits 8 units under the optimize row. With pixels as identity, optimize
        // spans 70 to 110 and restore spans 118 to 158, which fits inside the 200 default height.
        Formatting.measureView(wifiRestore, ww, hh);
        wifiRestore.layout(x, y, x + ww, y + hh);
    }

    /**
     * Flips Settings.WIFI_ONLY, stores it, redraws both switches, and returns the new value.
     */
    private boolean toggleWifiOnlyUpload()
    {
        boolean value = Settings.WIFI_ONLY.get(getContext());
        value = !value;
        // The value is stored before the update calls because they re-read the flag from Settings
        // rather than using the local value.
        Settings.WIFI_ONLY.set(getContext(), value);
        updateWifiOptimize();
        updateWifiRestore();
        // Called after the new value is stored, so the re-check runs with the setting already
        // changed.
        AssetTaskManager.getInstance(getContext()).checkStartTask();
        return value;
    }

    /**
     * Flips the same Settings.WIFI_ONLY flag as toggleWifiOnlyUpload, then redraws both switches
     * and re-checks tasks.
     */
    private boolean toggleWifiOnlyDownload()
    {
        boolean value = Settings.WIFI_ONLY.get(getContext());
        value = !value;
        Settings.WIFI_ONLY.set(getContext(), value);
        updateWifiOptimize();
        updateWifiRestore();
        AssetTaskManager.getInstance(getContext()).checkStartTask();
        return value;
    }

    /**
     * Copies the stored flag into the optimize switch; it never writes the setting.
     */
    private void updateWifiOptimize()
    {
        boolean value = Settings.WIFI_ONLY.get(getContext());
        wifiOptimize.setOn(value);
    }

    private void updateWifiRestore()
    {
        boolean value = Settings.WIFI_ONLY.get(getContext());
        wifiRestore.setOn(value);
    }

    /**
     * Show a dialog-confirm prompting the user for confirmation to logout.
     */
    private void showLogoutConfirmation()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        // set title
        alertDialogBuilder.setTitle("Logout?");

        // set dialog message
        alertDialogBuilder
            .setCancelable(true)
            .setPositiveButton("Logout",new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    logoutConfirmed();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // If this button is clicked, just close the dialog box and do
                    // nothing.
                    dialog.cancel();
                }
            })
            .setMessage("Do you want to logout? You will be unable to optimize or restore videos until you login again as the same user.");

        // Only the Logout button reaches logoutConfirmed. Cancel, or the back key since the dialog
        // is cancelable, closes it without logging out.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Logout the current user.
     */
    private void logoutConfirmed()
    {
        // Clears the current user through User.resetUser; this view itself is not changed
        // afterwards.
        User.resetUser(getContext());
    }
}

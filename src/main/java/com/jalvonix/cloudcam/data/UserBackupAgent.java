/*
 * Backs up and restores the identification preferences file through Android's key/value backup,
 * under the single helper key BACKUP_KEY. Both callbacks delegate to BackupAgentHelper and log any
 * exception instead of passing it on.
 */
package com.jalvonix.cloudcam.data;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.jalvonix.cloudcam.Trace;

public class UserBackupAgent extends BackupAgentHelper {
    static final String BACKUP_KEY = "UserBackupAgent_prod";

    @Override
    public void onCreate()
    {
        // Only the identification file is registered; the preferences and assets stores are not
        // backed up here.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper (this, Variables.IDENTIFICATION_STORE);
        addHelper(BACKUP_KEY, helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
    {
        Trace.info("onBackup");
        try
        {
            super.onBackup(oldState, data, newState);
        }
        catch (Exception e)
        {
            Trace.error("onBackup error", e);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
    {
        Trace.info("onRestore");
        try
        {
            super.onRestore(data, appVersionCode, newState);
        }
        catch (Exception e)
        {
            Trace.error("onRestore error", e);
        }
    }
}

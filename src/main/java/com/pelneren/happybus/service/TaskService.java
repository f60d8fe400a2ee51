/*
 * Puts the app in the foreground while it does background work and takes it out again afterwards,
 * driven only by start intents. A CMD of CMD_TASK_FORGROUND with startForeground set to true posts
 * a notification with id 110 that opens the launch activity. The same command with false drops the
 * notification and stops the service. Binding returns null.
 */
package com.pelneren.happybus.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelneren.happybus.R;
import com.pelneren.trace.Logger;

public class TaskService extends Service {

    private static final String TAG = "TaskService";

    public static class TaskServiceCmd {
        public static final String CMD = "cmd";
        public static final int CMD_TASK_FORGROUND = 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int cmd = intent.getIntExtra(TaskServiceCmd.CMD, -1);
            Logger.logV(TAG, "", "onStartCommand-> cmd={} (1 taskforground)", cmd);
            switch (cmd) {
                case TaskServiceCmd.CMD_TASK_FORGROUND:
                    startForgroundByDoingTask(intent);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String CMD_START_FOREGROUND = "startForeground";
    public static final String MSG_START_FOREGROUND = "msg_startForeground";

    private void startForgroundByDoingTask(Intent intent) {
        // A missing flag defaults to false, which stops the service, so callers must pass true to
        // enter the foreground.
        boolean isStartForeground = intent.getBooleanExtra(CMD_START_FOREGROUND, false);
        if(isStartForeground) {
            String name = intent.getStringExtra(MSG_START_FOREGROUND);
            Notification notify = new Notification(R.drawable.ic_launcher,
                    getString(R.string.app_name), System.currentTimeMillis());
            notify.flags = Notification.FLAG_AUTO_CANCEL;
            // When the package manager reports no launch activity, a bare intent limited to this
            // package is used, so the PendingIntent still gets an intent.
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch == null) {
                launch = new Intent().setPackage(getPackageName());
            }
            notify.setLatestEventInfo(this, getString(R.string.app_name), name,
                    PendingIntent.getActivity(this, 0, launch, 0));
            // Id 110 is separate from the 11 that HappyBusService uses, so the two notifications
            // do not replace each other.
            startForeground(110, notify);
        } else {
            stopForeground(true);
            stopSelf();
        }
    }
}

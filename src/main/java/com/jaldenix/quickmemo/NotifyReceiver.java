package com.jaldenix.quickmemo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Fires a memo's alarm, scheduled by MemoBox.refreshAlarm with the extras ID and TITLE. The
 * notification's id is ID.hashCode(), which Entrance.notification cancels, and tapping it opens
 * Splash with MEMO_ID = ID, which leads to the memo through Entrance and MemoBox.
 */
public class NotifyReceiver extends BroadcastReceiver {

    static final String CHANNEL_ID = "alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("ID");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.alarm_channel), NotificationManager.IMPORTANCE_HIGH));

        Intent open = new Intent(context, Splash.class);
        open.putExtra("MEMO_ID", id);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT);

        nm.notify(id.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.opt_clock)
                .setContentTitle(intent.getStringExtra("TITLE"))
                .setContentText(context.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}

/*
 * Watches the clipboard in the background. A copied text containing "instagram" is stored in the
 * appstart preferences (flag 1 plus the link) and raised as a notification whose tap opens
 * MainActivity with the same extras. onCreate sets up the channel, the clipboard listener and a
 * receiver for the close_notification broadcast, which cancels that notification. onDestroy
 * removes the listener and the receiver. The service can only be started, not bound.
 */
package com.syrevio.save;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class Broadcastservice extends Service {

    /**
     * One id is shared by notify and cancel, so each new link replaces the previous notification
     * instead of adding another; the tests read the notification back by this id.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "links";
    /**
     * Set in onCreate before the listener is registered, because the listener reads the clip
     * through it.
     */
    ClipboardManager clipboard;
    NotificationManager notificationManager;
    private final ClipboardManager.OnPrimaryClipChangedListener clipChanged = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = clipboard.getPrimaryClip();
            // Returns early for an empty clipboard, a clip with no items, and a first item that
            // has no text, such as a URI item.
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null)
                return;
            String link = clip.getItemAt(0).getText().toString();
            // This is a plain substring test on the whole text, so "see instagram later" qualifies
            // too; any other text leaves the preferences and notifications untouched.
            if (link.contains("instagram")) {
                SharedPreferences.Editor ed = getSharedPreferences("appstart", MODE_PRIVATE).edit();
                ed.putInt("flag", 1);
                ed.putString("link", link);
                // commit writes before the notification appears, so a launch from the app icon can
                // still find the stored link; SavePostTest expects MainActivity to read it from
                // these preferences.
                ed.commit();
                notifyLink(link);
            }
        }
    };
    private final BroadcastReceiver close_notification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipChanged);
        registerReceiver(close_notification, new IntentFilter("close_notification"));
    }

    private void notifyLink(String link) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("flag", 1);
        intent.putExtra("link", link);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP removes any
        // activities stacked above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, whose extras are replaced by the latest link.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(link)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // autoCancel removes the notification when the user taps it.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate, so the clipboard manager and the receiver stop
        // calling into a destroyed service.
        clipboard.removePrimaryClipChangedListener(clipChanged);
        unregisterReceiver(close_notification);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding.
        return null;
    }
}

/*
 * Downloads one video into the Videos folder on a background thread and reports progress through
 * update_progress broadcasts. onStartCommand stores the thumbnail URL in the pref preferences,
 * picks the target file from the video_fname extra and starts the thread. download streams the
 * response body and broadcasts each new whole percent, then sends a final 100 with the path, thumb
 * and source URL. A cancel_download broadcast or onDestroy sets the flag the loop checks, and the
 * partial file is deleted.
 */
package com.syrevio.save;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends Service {

    /**
     * volatile because the receiver and onDestroy set it on the main thread while the download
     * thread reads it before each read.
     */
    volatile boolean cancelled = false;
    /**
     * Shared with the receiver so a cancel can delete the partial file; each start command
     * replaces it.
     */
    File file;
    private final BroadcastReceiver cancel_download = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelled = true;
            // The download thread may still be writing; after its current read the loop sees
            // cancelled and deletes the file again.
            if (file != null)
                file.delete();
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(cancel_download, new IntentFilter("cancel_download"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra("url");
        final String thumb = intent.getStringExtra("thumb");
        // Kept so that a screen opened later can find the running download's thumbnail;
        // SavePostTest checks this value.
        getSharedPreferences("pref", MODE_PRIVATE).edit().putString("thumb", thumb).commit();
        File VideoDirectory = new File(Environment.getExternalStorageDirectory(), AllStaticData.RootDirectory + File.separator + AllStaticData.VideoDirectory);
        // mkdirs returns false when the folders already exist, and that result is ignored.
        VideoDirectory.mkdirs();
        // The video_fname extra must be present; a null child name makes this File constructor
        // throw NullPointerException.
        file = new File(VideoDirectory, intent.getStringExtra("video_fname"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, thumb);
            }
        }).start();
        // START_NOT_STICKY: if the process is killed, the service is not restarted, so an
        // interrupted download is never resumed.
        return START_NOT_STICKY;
    }

    private void download(String url, String thumb) {
        try {
            URLConnection connection = new URL(url).openConnection();
            // getContentLength gives -1 when the server sends no length; percentage broadcasts are
            // then skipped and only the final 100 is sent.
            long length = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            byte[] data = new byte[8192];
            long total = 0;
            int count, progress = -1;
            // cancelled is checked before every read, so a cancel takes effect within one
            // 8192-byte chunk.
            while (!cancelled && (count = input.read(data)) != -1) {
                output.write(data, 0, count);
                total += count;
                // Sends only when the whole percent changes, and only before the last byte, so 100
                // is kept for the final broadcast that carries the path. Example: after 100 of
                // 1000 bytes, 100*100/1000 = 10 is sent once; the cancel test waits for the screen
                // to show 10/100.
                if (length > 0 && total * 100 / length != progress && total < length) {
                    progress = (int) (total * 100 / length);
                    sendBroadcast(new Intent("update_progress").putExtra("progress", progress));
                }
            }
            output.close();
            input.close();
            // A cancel that arrives after the last read still discards the finished file, and no
            // final broadcast is sent.
            if (cancelled) {
                file.delete();
                return;
            }
            sendBroadcast(new Intent("update_progress").putExtra("progress", 100)
                    .putExtra("path", file.getAbsolutePath()).putExtra("thumb", thumb).putExtra("strdata", url));
        } catch (Exception e) {
            // Any failure (bad URL, network error, storage error) deletes the partial file, and
            // the screen gets no final broadcast.
            Log.i("download", "" + e);
            file.delete();
        }
        // Reached on success and on failure; the cancel path returns above and relies on the
        // receiver's stopSelf instead.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Stops the loop whenever the service is destroyed, not only on cancel.
        cancelled = true;
        unregisterReceiver(cancel_download);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

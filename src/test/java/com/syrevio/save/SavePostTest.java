/*
 * Tests the whole path of saving posts. Before each test, a photo post and a video post are
 * written to a temp folder and served over HTTP on the loopback address. A test then opens
 * MainActivity with a post link and uses Phone.settle to wait until the screen shows the result.
 * Helpers build the post links, the saved-file folders and the content URIs FileProvider is
 * expected to return; assertSharesAndReposts checks that share and repost hand over the same saved
 * file. Some tests run their own small servers to shape responses: a page of bare meta tags, a
 * slow thumbnail, and a video that stalls until cancelled.
 */
package com.syrevio.save;

import static com.syrevio.save.MainActivityTest.lastStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Saving posts from links served by the stand-in of the Instagram site on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavePostTest {

    /**
     * The temp folder holds one subfolder per post, each with picture.jpg and caption.txt; the
     * video post also has clip.mp4.
     */
    File posts;
    /**
     * Started before and stopped after each test; link reads the bound port back from its address.
     */
    HttpServer site;

    /** Each test has its own external storage; FileProvider keeps the first one's root in a static cache. */
    static void forgetProviderRoots() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // setAccessible is needed because the field is private; get(null) works because the field
        // is static.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void serveAPhotoPostAndAVideoPost() throws Exception {
        forgetProviderRoots();
        posts = Files.createTempDirectory("posts").toFile();
        for (String post : new String[]{"photo", "video"}) {
            new File(posts, post).mkdir();
            // A solid blue 64 by 48 picture compressed as JPEG, so the saved photo is a real,
            // non-empty image.
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            try (OutputStream out = new FileOutputStream(new File(posts, post + "/picture.jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Both posts get the same caption text.
            Files.write(new File(posts, post + "/caption.txt").toPath(), "7 2 jane Jane Doe\nAt the pier".getBytes(StandardCharsets.UTF_8));
        }
        byte[] video = new byte[200000];
        // Seed 1 gives the same 200000 bytes on every run; the video test checks that the saved
        // length is exactly 200000.
        new Random(1).nextBytes(video);
        Files.write(new File(posts, "video/clip.mp4").toPath(), video);
        site = instagram.SiteServer.start(0, posts);
    }

    @After
    public void stopSite() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        site.stop(0);
    }

    String link(String post) {
        return "http://127.0.0.1:" + site.getAddress().getPort() + "/instagram/p/" + post + "/";
    }

    static File folder(String name) {
        return new File(Environment.getExternalStorageDirectory(), AllStaticData.RootDirectory + "/" + name);
    }

    static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String providerUri(String folder, String name) {
        return "content://com.syrevio.save.provider/external_files/" + AllStaticData.RootDirectory + "/" + folder + "/" + name;
    }

    static String streamOf(Intent chooser) {
        // Unwraps the chooser's EXTRA_INTENT and returns that intent's EXTRA_STREAM URI as text;
        // if either extra is missing, this throws NullPointerException.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    /** Share starts a chooser with the saved file; repost the same, addressed to Instagram. */
    static void assertSharesAndReposts(MainActivity activity, String uri) {
        // Clears earlier starts, so the next lastStarted sees only this click's intent.
        lastStarted();
        activity.lyout_share.performClick();
        assertEquals(uri, streamOf(lastStarted()));
        activity.lyout_repost.performClick();
        Intent repost = lastStarted();
        // Repost is also a chooser, but its inner intent is addressed to Instagram's package.
        assertEquals("com.instagram.android", repost.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        assertEquals(uri, streamOf(repost));
    }

    @Test
    public void photoPostIsSavedThenSharedRepostedAndDeleted() throws Exception {
        MainActivity activity = open(Phone.launcherIntent(link("photo")));
        // The options panel becoming visible marks the end of saving; fetching and saving get up
        // to 10 s.
        assertTrue(Phone.settle(() -> activity.loutOption.getVisibility() == View.VISIBLE, 10000));
        File[] images = folder(AllStaticData.ImageDirectory).listFiles();
        assertEquals(1, images.length);
        // Saved photos are named IMG_, then anything, then .jpg, and must not be empty.
        assertTrue(images[0].getName().matches("IMG_.*\\.jpg") && images[0].length() > 0);
        assertSharesAndReposts(activity, providerUri(AllStaticData.ImageDirectory, images[0].getName()));
        // Delete must remove the file and return the screen to its idle state.
        activity.lyout_delete.performClick();
        assertFalse(images[0].exists());
        assertEquals(View.VISIBLE, activity.img_logo.getVisibility());
        assertEquals(View.GONE, activity.loutOption.getVisibility());
    }

    @Test
    public void photoPostWithAShortDescriptionIsSaved() throws Exception {
        // The page holds only two meta tags: og:image, pointing at the photo post's picture, and a
        // short og:description; saving must still succeed.
        byte[] page = ("<meta property=\"og:image\" content=\"" + link("photo") + "picture.jpg\">"
                + "<meta property=\"og:description\" content=\"Jane at the pier\">").getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The link has /instagram/p/ in its path and points at this server; the image itself still
        // comes from the main site through link("photo").
        MainActivity activity = open(Phone.launcherIntent("http://127.0.0.1:" + server.getAddress().getPort() + "/instagram/p/short/"));
        boolean shown = Phone.settle(() -> activity.loutOption.getVisibility() == View.VISIBLE, 10000);
        // The server is stopped before asserting, so a failed assertion cannot leave it running.
        server.stop(0);
        assertTrue(shown);
        assertEquals(1, folder(AllStaticData.ImageDirectory).listFiles().length);
    }

    @Test
    public void photoPostAfterAVideoPostIsSavedAsAPhoto() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stores the link as the clipboard watcher would and launches without extras, so the
        // stored link is the only source.
        app.getSharedPreferences("appstart", 0).edit().putInt("flag", 1).putString("link", link("video")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Phone.launcherIntent(null)).setup();
        MainActivity activity = controller.get();
        // img_play becoming visible means the video download has finished.
        assertTrue(Phone.settle(() -> activity.img_play.getVisibility() == View.VISIBLE, 10000));
        app.getSharedPreferences("appstart", 0).edit().putInt("flag", 1).putString("link", link("photo")).commit();
        // pause then resume makes the activity pick up the newly stored photo link; the photo must
        // go to Images while Videos keeps just the one video.
        controller.pause().resume();
        assertTrue(Phone.settle(() -> activity.loutOption.getVisibility() == View.VISIBLE
                && folder(AllStaticData.ImageDirectory).listFiles().length == 1, 10000));
        assertEquals(1, folder(AllStaticData.VideoDirectory).listFiles().length);
        assertSharesAndReposts(activity, providerUri(AllStaticData.ImageDirectory, folder(AllStaticData.ImageDirectory).listFiles()[0].getName()));
    }

    @Test
    public void shareWithNoPhotoOnScreenAsksForOne() {
        MainActivity activity = open(Phone.launcherIntent(null));
        activity.lyout_share.performClick();
        // With nothing saved, share only shows a toast.
        assertEquals(activity.getString(R.string.select_image_instagram), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedLinkIsFetchedOnlyWhenItIsAnInstagramLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A link with no "instagram" in it: the app must leave txt_link empty and stay idle.
        app.getSharedPreferences("appstart", 0).edit().putInt("flag", 1).putString("link", "http://127.0.0.1/other/p/1/").commit();
        MainActivity other = open(Phone.launcherIntent(null));
        assertEquals("", other.txt_link.getText().toString());
        assertEquals(View.VISIBLE, other.img_logo.getVisibility());
        app.getSharedPreferences("appstart", 0).edit().putString("link", link("photo")).commit();
        MainActivity activity = open(Phone.launcherIntent(null));
        assertTrue(Phone.settle(() -> activity.loutOption.getVisibility() == View.VISIBLE, 10000));
        assertEquals(1, folder(AllStaticData.ImageDirectory).listFiles().length);
        // After handling the stored link, the app must reset flag to 0; the default of 1 here
        // means a missing reset fails the test.
        assertEquals(0, app.getSharedPreferences("appstart", 0).getInt("flag", 1));
    }

    @Test
    public void videoPostDownloadsWithProgressThenPlaysAndShares() throws Exception {
        MainActivity activity = open(Phone.launcherIntent(link("video")));
        Intent start = null;
        // Polls every 20 ms, for up to 10 s, for the start request for DownloadService; the
        // request is only recorded until settle runs the service.
        for (long end = System.currentTimeMillis() + 10000; start == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started : shadowOf(activity.getApplication()).getAllStartedServices())
                if (started.getComponent().getClassName().equals(DownloadService.class.getName()))
                    start = started;
        }
        // The video URL is the post link followed by clip.mp4.
        assertEquals(link("video") + "clip.mp4", start.getStringExtra("url"));
        activity.lyout_share.performClick();
        // While the download runs, share refuses with a wait message.
        assertEquals(activity.getString(R.string.wait_while_download), ShadowToast.getTextOfLatestToast());

        // settle now runs DownloadService, whose thread fetches the 200000 bytes.
        assertTrue(Phone.settle(() -> activity.img_play.getVisibility() == View.VISIBLE, 10000));
        File video = new File(folder(AllStaticData.VideoDirectory), start.getStringExtra("video_fname"));
        assertEquals(200000, video.length());
        // The final broadcast of 100 is shown as 100/100.
        assertEquals("100/100", activity.txt_outof.getText().toString());
        // DownloadService stored the thumb extra in the pref preferences; here it is the post's
        // picture.jpg.
        assertEquals(link("video") + "picture.jpg", activity.getSharedPreferences("pref", 0).getString("thumb", null));
        String uri = providerUri(AllStaticData.VideoDirectory, video.getName());
        lastStarted();
        activity.img_play.performClick();
        Intent play = lastStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(uri, play.getData().toString());
        assertSharesAndReposts(activity, uri);
    }

    @Test
    public void thumbnailIsFetchedOffTheMainThreadOnResumeAndAtTheDownloadsEnd() throws Exception {
        // a thumbnail that comes only when the test is through, or after 20 s
        CountDownLatch through = new CountDownLatch(1);
        // Counts answered thumbnail requests; it must still be 0 when the looper goes idle.
        AtomicInteger answered = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Holds each request until the test counts down or 20 s pass, so a fetch made on
                // the main thread would block idle() and then be counted as answered.
                through.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer at once
            }
            answered.incrementAndGet();
            // A 404 with length -1 sends no body, so no thumbnail is ever drawn.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String thumb = "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.jpg";
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pref", 0).edit().putString("thumb", thumb).commit();
        ActivityManager.RunningServiceInfo download = new ActivityManager.RunningServiceInfo();
        download.service = new ComponentName(app, DownloadService.class);
        // With a DownloadService listed as running, the activity is expected to fetch the stored
        // thumb on resume.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(download));
        MainActivity activity = open(Phone.launcherIntent(null));
        File video = new File(folder(AllStaticData.VideoDirectory), "clip.mp4");
        // 1000 zero bytes stand as the finished video; the content is never played.
        Files.write(video.toPath(), new byte[1000]);
        // The same broadcast DownloadService sends when it finishes, sent by hand because no
        // service runs in this test.
        app.sendBroadcast(new Intent("update_progress").putExtra("progress", 100).putExtra("path", video.getPath())
                .putExtra("thumb", thumb).putExtra("strdata", link("video") + "clip.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        int answeredMeanwhile = answered.get();
        // Released only after the count has been read, so the server can answer and then stop.
        through.countDown();
        server.stop(0);
        assertEquals(0, answeredMeanwhile);
        assertEquals(View.VISIBLE, activity.img_play.getVisibility());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        // a site whose video stops after its first 100 of 1000 bytes until the test lets it go on
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        CountDownLatch goOn = new CountDownLatch(1);
        // The post page holds only og:video:secure_url, which points back at this same server.
        String page = "<meta property=\"og:video:secure_url\" content=\"http://127.0.0.1:" + server.getLocalPort() + "/instagram/v.mp4\">";
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = server.accept()) {
                        // Only the request line is read; a path containing /p/ gets the page, and
                        // any other path gets the video.
                        boolean isPage = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine().contains("/p/");
                        OutputStream out = socket.getOutputStream();
                        // The video is announced as 1000 bytes so the client can report progress,
                        // but only 100 bytes follow until goOn is released.
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + (isPage ? page.length() : 1000) + "\r\n\r\n").getBytes());
                        out.write(isPage ? page.getBytes() : new byte[100]);
                        out.flush();
                        if (!isPage) {
                            // Blocks this server thread with the connection still open until the
                            // test has cancelled.
                            goOn.await();
                            out.write(new byte[900]);
                        }
                    }
                }
            } catch (Exception e) {
                // the server socket is closed
            }
        }).start();
        MainActivity activity = open(Phone.launcherIntent("http://127.0.0.1:" + server.getLocalPort() + "/instagram/p/slow/"));
        // 100 of 1000 bytes is 10 percent, shown as 10/100; waiting for it ensures the file exists
        // and the download is partway through.
        assertTrue(Phone.settle(() -> "10/100".equals(activity.txt_outof.getText().toString()), 10000));
        File[] partial = folder(AllStaticData.VideoDirectory).listFiles();
        assertEquals(1, partial.length);
        activity.lyout_cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the remaining bytes lets the blocked read return, so the download loop sees
        // cancelled and deletes the file.
        goOn.countDown();
        // The condition never holds, so settle runs for the full second while the download thread
        // finishes.
        Phone.settle(() -> false, 1000);
        // Closing the server socket makes accept throw, which ends the server thread.
        server.close();
        assertFalse(partial[0].exists());
        assertEquals(View.VISIBLE, activity.img_logo.getVisibility());
        assertEquals(View.GONE, activity.lyout_progress.getVisibility());
    }

    @Test
    public void copiedInstagramLinkIsNotifiedAndItsTapStartsTheDownload() throws Exception {
        MainActivity watcher = open(Phone.launcherIntent(null));
        // Runs Broadcastservice, which registers its clipboard listener.
        Phone.runStartedServices();
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "just some text"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // Plain text must leave flag unset, which reads back as the default 0.
        assertEquals(0, app.getSharedPreferences("appstart", 0).getInt("flag", 0));

        clipboard.setPrimaryClip(ClipData.newPlainText("link", link("photo")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link("photo"), app.getSharedPreferences("appstart", 0).getString("link", null));
        Notification notification = shadowOf(notifications).getNotification(Broadcastservice.NOTIFICATION_ID);
        // getSavedIntent returns the intent the PendingIntent was built from; the test opens it
        // directly, as a tap would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(1, tap.getIntExtra("flag", 0));
        MainActivity activity = open(tap);
        assertTrue(Phone.settle(() -> activity.loutOption.getVisibility() == View.VISIBLE, 10000));
        assertEquals(link("photo"), activity.txt_link.getText().toString());
        // The notification must be gone after the link is handled; auto-cancel does not apply
        // because the test opens the intent directly rather than by tapping.
        assertNull(shadowOf(notifications).getNotification(Broadcastservice.NOTIFICATION_ID));
    }
}

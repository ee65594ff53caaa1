/*
 * Robolectric tests of how MainActivity launches, shows the first-run introduction, and handles
 * its drawer, options menu, cards and back button, all driven through shadows. launch builds the
 * activity from a plain launcher intent. lastStarted drains the queue of started-activity intents
 * and keeps only the newest, so each test calls it once to clear earlier starts and again after a
 * click. installInstagram registers the package together with a launcher entry; without it, the
 * Instagram actions are expected to show a toast.
 */
package com.syrevio.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully built
        // before the assertions.
        return Robolectric.buildActivity(MainActivity.class, Phone.launcherIntent(null)).setup().get();
    }

    /** The last activity intent started since the previous call. */
    static Intent lastStarted() {
        Intent intent, last = null;
        // getNextStartedActivity removes each intent as it returns it, so the queue is empty
        // afterwards; the result is null if nothing was started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            last = intent;
        return last;
    }

    static void installInstagram() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.instagram.android";
        // Installing the package alone is not enough; the ResolveInfo below makes a MAIN/LAUNCHER
        // query for that package resolve to an activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = "com.instagram.android";
        resolve.activityInfo.name = "com.instagram.MainTabActivity";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, resolve);
    }

    @Test
    public void launchShowsToolbarCreatesFoldersAsksPermissionsAndStartsWatcher() {
        MainActivity activity = launch();
        assertEquals("Post Saver", activity.toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.img_logo.getVisibility());
        assertEquals(View.GONE, activity.loutOption.getVisibility());
        File root = new File(Environment.getExternalStorageDirectory(), AllStaticData.RootDirectory);
        assertTrue(new File(root, AllStaticData.ImageDirectory).isDirectory());
        assertTrue(new File(root, AllStaticData.VideoDirectory).isDirectory());
        // The clipboard watcher is expected to be the first service started at launch.
        assertEquals(Broadcastservice.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // All five permissions are expected in a single request.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void introShowsUntilItsButtonIsPressed() {
        launch();
        // With fresh preferences, the introduction is the newest activity started at launch.
        Intent intro = lastStarted();
        assertEquals(AppIntroductionActivity.class.getName(), intro.getComponent().getClassName());
        AppIntroductionActivity introActivity = Robolectric.buildActivity(AppIntroductionActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.btn_got_it).performClick();
        assertTrue(introActivity.isFinishing());
        // A second launch in the same test shares the preferences, so the stored false must stop
        // the introduction from opening.
        launch();
        Intent second = lastStarted();
        assertFalse(second.getComponent() != null && second.getComponent().getClassName().equals(AppIntroductionActivity.class.getName()));
    }

    @Test
    public void drawerOpensFromToolbarAndEachItemStartsItsIntent() {
        MainActivity activity = launch();
        // android.R.id.home is the toolbar's navigation button, which opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // 30 steps of 20 ms give the slide 600 ms of looper time before the test asserts that the
        // drawer is open.
        for (int frame = 0; frame < 30; frame++) {
            // Robolectric draws no frames: run the drawer's slide as each frame would
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            activity.result.getDrawerLayout().computeScroll();
        }
        assertTrue(activity.result.isDrawerOpen());
        // Index 0 is unused. Each later entry is what the drawer row at that position must
        // produce: a toast text, a component class name, an action, or a data URI.
        String[] expected = {null, "Instagram is not installed!", GallaryActivity.class.getName(), Intent.ACTION_CHOOSER,
                "market://details?id=com.syrevio.save", "market://search?q=pub:Syrevio", AboutUsActivity.class.getName()};
        for (int position = 1; position < expected.length; position++) {
            lastStarted();
            // The adapter holds one row before the item for expected[1], so item i sits at adapter
            // position i + 1.
            activity.result.getRecyclerView().findViewHolderForAdapterPosition(position + 1).itemView.performClick();
            // Runs whatever the click posted to the main looper before the started intents are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = lastStarted();
            // Without Instagram installed, the first item starts nothing and only shows a toast.
            if (position == 1) {
                assertNull(started);
                assertEquals(expected[1], ShadowToast.getTextOfLatestToast());
            } else if (started.getComponent() != null) {
                assertEquals(expected[position], started.getComponent().getClassName());
            } else {
                // Intents with no component are checked by their data URI, or by their action when
                // they have no data, as with the share chooser.
                assertEquals(expected[position], started.getData() == null ? started.getAction() : started.getData().toString());
            }
        }
    }

    @Test
    public void optionsMenuOpensGalleryAndInstagram() {
        MainActivity activity = launch();
        lastStarted();
        shadowOf(activity).clickMenuItem(R.id.action_gallary);
        assertEquals(GallaryActivity.class.getName(), lastStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.instagram);
        assertEquals("Instagram is not installed!", ShadowToast.getTextOfLatestToast());
        installInstagram();
        shadowOf(activity).clickMenuItem(R.id.instagram);
        assertEquals("com.instagram.android", lastStarted().getPackage());
        // After launching Instagram, the activity is expected to finish itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardsAndLogoStartTheirIntents() {
        MainActivity activity = launch();
        lastStarted();
        activity.btn_ratenow.performClick();
        assertEquals("market://details?id=com.syrevio.save", lastStarted().getData().toString());
        activity.btn_feedback.performClick();
        // Feedback starts a chooser that wraps an email intent; the body's SystemVersion must
        // equal the SDK level of the Robolectric runtime.
        Intent email = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("developer@syrevio.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("SystemVersion:35"));
        activity.mCardViewShare.performClick();
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.syrevio.save"));
        // The logo behaves like the Instagram menu item: a toast without the package, a launch
        // once installInstagram has run.
        activity.img_logo.performClick();
        assertEquals(activity.getString(R.string.instagram_not_found), ShadowToast.getTextOfLatestToast());
        installInstagram();
        activity.img_logo.performClick();
        assertEquals("com.instagram.android", lastStarted().getPackage());
    }

    @Test
    public void rateFallsBackToTheWebStoreWithoutAMarketApp() {
        MainActivity activity = launch();
        // checkActivities makes startActivity throw ActivityNotFoundException for intents nothing
        // resolves, so the store URI fails and only the web URI, given a resolver below, can
        // succeed.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.syrevio.save"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        lastStarted();
        activity.btn_ratenow.performClick();
        assertEquals(web.getData(), lastStarted().getData());
    }

    @Test
    public void backClosesAndStopsTheWatcherWhileADownloadRuns() {
        MainActivity activity = launch();
        ActivityManager.RunningServiceInfo download = new ActivityManager.RunningServiceInfo();
        download.service = new ComponentName(activity, DownloadService.class);
        // With a DownloadService listed as running, back is still expected to finish the activity
        // and stop Broadcastservice.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(download));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Broadcastservice.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}

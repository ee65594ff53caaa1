/*
 * Provides the test helpers the other tests share, plus a manual run. launcherIntent builds the
 * intent MainActivity is opened with. runStartedServices turns each queued start request into a
 * real created and started service, since Robolectric only records such requests. settle repeats
 * services, looper time and a condition check until the condition holds or time runs out. start
 * repeats single settle passes until the app has been quiet for three seconds, then saves a
 * screenshot and lists the saved files.
 */
package com.syrevio.save;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does a phone's part for the app under Robolectric. It launches MainActivity as the launcher does
 * (with extras flag=1 and link=-Dlink, as a tap on Broadcastservice's notification does), runs each service the
 * app starts, lets the main looper and background work settle, writes the screen to target/screen.png and prints
 * the activities the app opened and the files it saved. Run: mvn test -Dtest=Phone [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /** Starts each service that the app asked to start, as the phone does. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // The class is loaded by name from the intent's component; a component that is not a
            // Service makes asSubclass throw ClassCastException.
            Class<? extends android.app.Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class);
            // startCommand(0, 1) passes flags 0 and start id 1; the service is never destroyed
            // here, so it stays registered for the rest of the test.
            Robolectric.buildService(cls, service).create().startCommand(0, 1);
        }
    }

    /** Runs services, the main looper and the time that passes until done holds; false after ms without it. */
    static boolean settle(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // Services run first, so a start request queued during the previous looper pass is
            // carried out in this pass.
            runStartedServices();
            // idleFor moves the main looper's clock forward 100 ms and runs posts that fall due;
            // the sleep below gives background threads real time for network and disk work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean())
                return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // With ms 0 the body runs exactly once, which is how start uses it.
        return false;
    }

    static Intent launcherIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null or empty link gives a plain launcher intent, with no flag or link extras.
        if (link != null && !link.isEmpty())
            intent.putExtra("flag", 1).putExtra("link", link);
        return intent;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent(System.getProperty("link"))).setup().get();
        long quietSince = System.currentTimeMillis();
        // Ends after 60 s in total, or once 3 s pass with the looper idle and no service queued;
        // any activity resets quietSince.
        for (long end = quietSince + 60000; System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000; ) {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(activity.getApplication()).peekNextStartedService() != null)
                quietSince = System.currentTimeMillis();
            // A single pass: start queued services and advance the looper 100 ms.
            settle(() -> true, 0);
            Thread.sleep(100);
        }
        Intent opened;
        while ((opened = shadowOf(activity).getNextStartedActivity()) != null)
            System.out.println("opened: " + opened);
        View screen = activity.getWindow().getDecorView();
        // setup has already laid out the decor view, so its width and height are the screen size;
        // a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        print(new File(Environment.getExternalStorageDirectory(), AllStaticData.RootDirectory));
    }

    private static void print(File file) {
        File[] files = file.listFiles();
        // listFiles is null for a plain file, so each file is printed with its size; a missing
        // root prints itself as 0 bytes.
        if (files == null)
            System.out.println("saved: " + file + " (" + file.length() + " bytes)");
        else
            for (File child : files)
                print(child);
    }
}

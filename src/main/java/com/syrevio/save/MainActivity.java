/*
 * Drives a one-screen downloader that takes a post link, reads the page's Open Graph meta tags
 * with Jsoup, and then either saves the post image as a JPEG or hands the video URL to
 * DownloadService. A link arrives through the launching intent or through the "appstart"
 * preferences. onPostResume starts profileasync, whose onPostExecute branches to save() for images
 * or to video() for videos. Video progress returns as "update_progress" broadcasts to
 * update_progress, which, at 100, swaps the progress panel for the finished video's thumbnail and
 * the share options. Instance fields carry state between steps, chiefly the "null" string markers
 * in vidstrData and video_path, plus file, bitmap and imagefileName, which the share, repost and
 * delete buttons read later.
 */
package com.syrevio.save;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Besides the download flow, it builds a navigation drawer, a banner and an interstitial ad, and
 * asks for storage permissions. Only toolbar and mAdView are bound in onCreate itself; all other
 * view fields stay null until main() has run.
 */
public class MainActivity extends AppCompatActivity {


    Button btn_feedback, btn_ratenow;
    Document document, doc;
    private AdView mAdView;
    Toolbar toolbar;
    String appname;
    String url;
    Bitmap bitmap;
    ImageView img_inimg, img_instavideo, img_play;
    Bitmap bmoverlay;
    RelativeLayout img_logo, loutPBar, lyout_video, lyout_delete, lyout_repost, lyout_share, lyout_start,
            lyout_progress, lyout_cancel;
    ProgressBar pBar, prog_download;
    TextView txt_link, txt_progress, txt_outof;
    URL imageurl;
    /**
     * The literal string "null", not a Java null, marks a value that is not yet known. vidstrData
     * stays "null" for an image post, and video_path stays "null" until the download broadcast
     * reports 100. The share and repost handlers branch on these values with equalsIgnoreCase.
     */
    String srcdata, vidstrData = "null", video_path = "null", title = "null";
    AdRequest adRequest, adRequestint;
    CardView mCardViewShare, rate_us;
    LinearLayout loutOption;
    /**
     * Folders under the external storage root, built from AllStaticData names. ImageDirectory
     * receives the JPEGs written by save() and share_image().
     */
    File RootDirectory, ImageDirectory, VideoDirectory;
    private ProgressDialog pDialog;
    AccountHeader headerResult;
    Drawer result;
    NativeExpressAdView adView;
    boolean adLoad = false;
    Uri video_uri;
    Uri share_uri;
    String video_fname;
    String path;
    /**
     * The current media file. save() points it at the written JPEG and update_progress at the
     * downloaded video. The delete button removes whatever it names, and the play buttons open it.
     */
    File file;
    File datafile;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Written by both save() and video(), but only video() builds its file name from them.
     */
    String formattedYear, formattedDay, formattedMinute, formattedHour;
    String imagefileName;
    InterstitialAd mInterstitialAd;
    /**
     * Dialog id handled by onCreateDialog; 0 is the only id for which it builds a dialog.
     */
    public static final int progress_bar_type = 0;
    /**
     * Receives DownloadService progress under the "update_progress" action. video() and
     * onPostResume register it, and it unregisters itself once it has handled the final broadcast.
     */
    private final BroadcastReceiver update_progress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, so a broadcast without "progress" resets the bar.
            // Progress is shown both as a percent and as "n/100", so 37 gives "37%" and "37/100".
            int progress = intent.getIntExtra("progress", 0);
            prog_download.setProgress(progress);
            txt_progress.setText(progress + "%");
            txt_outof.setText(progress + "/100");
            // Only the final broadcast carries the file path, the thumbnail URL and the source
            // URL. They are copied into the shared fields so that share, repost and delete act on
            // this video.
            if (progress == 100) {
                try {
                    video_path = intent.getStringExtra("path");
                    srcdata = intent.getStringExtra("thumb");
                    vidstrData = intent.getStringExtra("strdata");
                    file = new File(video_path);
                    // Builds a content URI under the app's FileProvider authority, so other apps
                    // can read the file through granted URI permissions instead of a raw path.
                    video_uri = FileProvider.getUriForFile(MainActivity.this, "com.syrevio.save.provider", file);

                    lyout_video.setVisibility(View.VISIBLE);
                    img_instavideo.setVisibility(View.VISIBLE);
                    lyout_progress.setVisibility(View.GONE);
                    // MINI_KIND asks the platform for a small frame taken from the local video
                    // file itself, so the preview does not need the network.
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    img_instavideo.setImageBitmap(thumb);
                    img_play.setVisibility(View.VISIBLE);
                    // Replaces the listener set in main(); like that one, it reads the file field
                    // at click time.
                    img_play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.syrevio.save.provider", file);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.setDataAndType(uri, "video/*");
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found, Toast.LENGTH_LONG).show();
                            }
                            lyout_start.setVisibility(View.GONE);
                        }
                    });
                    loutOption.setVisibility(View.VISIBLE);
                    if (adView != null && adLoad)
                        adView.setVisibility(View.VISIBLE);
                    mCardViewShare.setVisibility(View.VISIBLE);
                    rate_us.setVisibility(View.VISIBLE);
                    // The media scan broadcast lets gallery apps index the new video right away.
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanFileIntent.setData(Uri.fromFile(file));
                    sendBroadcast(scanFileIntent);
                    // Starts a background download of the post thumbnail into bitmap; nothing here
                    // waits for it to finish.
                    fetchThumbnail(srcdata);
                    img_logo.setVisibility(View.GONE);
                    // Unregistering inside onReceive stops further updates until a later video()
                    // registers the receiver again. An exception earlier in this block skips this
                    // call, so the receiver stays registered.
                    unregisterReceiver(update_progress);
                } catch (Exception e) {
                    // Any exception, for example from a missing "path" extra, is only logged;
                    // views already changed before the failure stay changed.
                    Log.i("", "" + e);
                }
            }
        }
    };
    boolean isFirstOpen = true;

    /**
     * Builds a readable device label for the feedback email. If MODEL already starts with
     * MANUFACTURER (case-sensitive), only the model is used. For example, MANUFACTURER "acme" with
     * MODEL "acme x1" gives "Acme X1", while MODEL "Acme X1" does not match and gives "Acme Acme
     * X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
            return capitalize(model);
        else
            return capitalize(manufacturer) + " " + model;
    }

    /**
     * Upper-cases the first letter at the start and after each whitespace. A non-letter does not
     * use up the pending capital, so "x 2go" becomes "X 2Go". Null and empty input come back
     * unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s))
            return s;
        char arr[] = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c))
                capitalizeNext = true;
            phrase += c;
        }
        return phrase;
    }

    /**
     * Sets up the window, storage folders, drawer, toolbar and banner, then binds the views
     * through main(). The final check brings back the progress panel if a DownloadService is still
     * running from an earlier visit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise the platform throws,
        // so both window calls come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appname = getResources().getString(R.string.app_name);
        toolbar = findViewById(R.id.toolbar);
        RootDirectory = new File(Environment.getExternalStorageDirectory(), AllStaticData.RootDirectory + File.separator);
        ImageDirectory = new File(Environment.getExternalStorageDirectory(), AllStaticData.RootDirectory + File.separator + AllStaticData.ImageDirectory + File.separator);
        VideoDirectory = new File(Environment.getExternalStorageDirectory(), AllStaticData.RootDirectory + File.separator + AllStaticData.VideoDirectory + File.separator);
        // mkdirs also creates any missing parent folders.
        if (!RootDirectory.exists()) {
            RootDirectory.mkdirs();
        }
        if (!ImageDirectory.exists()) {
            ImageDirectory.mkdirs();
        }
        if (!VideoDirectory.exists()) {
            VideoDirectory.mkdirs();
        }
        // The intro preference defaults to true, so the intro activity opens on every launch until
        // "AppIntro" is stored as false. This activity stays in the back stack beneath it.
        if (getAppIntro(MainActivity.this)) {
            startActivity(new Intent(MainActivity.this, AppIntroductionActivity.class));
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The drawer header holds a single app profile, with profile switching and the selection
        // list turned off.
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.navigation_cover)
                .withSelectionListEnabledForSingleProfile(false)
                .withAlternativeProfileHeaderSwitching(false)
                .withCompactStyle(false)
                .withDividerBelowHeader(false)
                .withProfileImagesVisible(true)
                .addProfiles(
                        new ProfileDrawerItem().withName(getResources().getString(R.string.app_name))
                                .withEmail(getResources().getString(R.string.developer_email))
                                .withIcon(R.drawable.ic_launcher)
                )
                .build();
        // Every item is non-selectable and each listener returns false, so the click is not
        // consumed and the drawer closes itself because of withCloseOnClick. The first item is a
        // plain title row with no listener. withSavedInstance restores the drawer state when the
        // activity is recreated.
        result = new DrawerBuilder()
                .withActivity(this)
                .withSelectedItem(-1)
                .withFullscreen(true)
                .withAccountHeader(headerResult)
                .withActionBarDrawerToggle(true)
                .withCloseOnClick(true)
                .withMultiSelect(false)
                .withTranslucentStatusBar(true)
                .withToolbar(toolbar)
                .addDrawerItems(
                        new PrimaryDrawerItem().withSelectable(false).withName(R.string.app_name),
                        new PrimaryDrawerItem().withSelectable(false).withName(R.string.open_instagram).withIcon(R.drawable.ic_instagram).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                                // Checks that the package is installed before asking for its
                                // launch intent, because getLaunchIntentForPackage returns null
                                // for a missing package and startActivity would then fail.
                                if (appinstalled("com.instagram.android")) {
                                    Intent openinstagram = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                                    startActivity(openinstagram);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Instagram is not installed!", Toast.LENGTH_SHORT).show();
                                }
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName(R.string.gallery).withIcon(R.drawable.ic_collections_black_24dp).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                                Intent intent = new Intent(getApplicationContext(), GallaryActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName(R.string.recommend_to_friends).withIcon(R.drawable.ic_share_black_24dp).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_out) + getResources().getString(R.string.app_name) + ". https://play.google.com/store/apps/details?id=" + getPackageName());
                                Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share) + getResources().getString(R.string.app_name));
                                startActivity(chooserIntent);
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName(R.string.rate_us).withIcon(R.drawable.ic_star_black_24dp).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                                try {
                                    // The market: scheme opens the store app. When no app handles
                                    // it, the same listing opens as a web page instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName(R.string.more_apps).withIcon(R.drawable.ic_apps_black_24dp).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                                try {
                                    // Same fallback pattern: first a store search for the
                                    // publisher name from resources, then the web developer page.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getString(R.string.developer_account_name))));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + getString(R.string.developer_account_name))));
                                }
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName(R.string.about_us).withIcon(R.drawable.ic_info_black_24dp).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View v, int position, IDrawerItem drawerItem) {
                                Intent intent = new Intent(getApplicationContext(), AboutUsActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        })
                )
                .withSavedInstance(savedInstanceState)
                .build();
        // The toolbar becomes the action bar with a menu icon in the home slot.
        // onOptionsItemSelected turns a tap on android.R.id.home into opening the drawer.
        if (toolbar != null) {
            toolbar.setTitle(appname);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        mAdView = findViewById(R.id.adView);
        // The test-device id from resources marks that device's requests as test traffic. The
        // banner is made visible only in onAdLoaded.
        adRequest = new AdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.test_device_id)).build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        // main() must run before the isMyServiceRunning check, because lyout_progress is bound
        // there.
        checkpermission();
        main();
        if (isMyServiceRunning(DownloadService.class)) {
            lyout_progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If any of the five permissions is missing, all five are requested together under request
     * code 1, whether or not a rationale should be shown. Neither branch shows any explanation
     * first.
     */
    private void checkpermission() {
        if ((ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //show dialoge permission
                senddialog(1, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.ACCESS_NETWORK_STATE,
                        android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        android.Manifest.permission.VIBRATE
                });
            } else {
                //direct ask permission
                senddialog(1, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.ACCESS_NETWORK_STATE,
                        android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        android.Manifest.permission.VIBRATE});
            }
        }
    }

    /**
     * Passes straight to ActivityCompat.requestPermissions; the user's answer arrives later,
     * asynchronously, in the activity's permission callback.
     */
    private void senddialog(int requestCode, String[] permission) {
        ActivityCompat.requestPermissions(MainActivity.this, permission,
                requestCode);
    }

    /**
     * Finishes without calling super. When a DownloadService is running, Broadcastservice is
     * stopped first.
     */
    @Override
    public void onBackPressed() {
        if (isMyServiceRunning(DownloadService.class)) {
            Intent intent = new Intent(MainActivity.this, Broadcastservice.class);
            stopService(intent);
        }
        finish();
    }

    /**
     * Binds every view field and wires the click handlers. It must run before anything touches
     * these fields, which is why onCreate calls it before checking the service, and why
     * onPostResume relies on the bound views.
     */
    private void main() {
        img_inimg = findViewById(R.id.img_instaimage);
        img_instavideo = findViewById(R.id.img_instavideo);
        img_play = findViewById(R.id.start);
        img_logo = findViewById(R.id.img_logo);
        loutPBar = findViewById(R.id.loutPBar);
        txt_link = findViewById(R.id.txt_link);
        txt_progress = findViewById(R.id.txt_progress);
        txt_outof = findViewById(R.id.txt_outof);
        lyout_video = findViewById(R.id.lyout_video);
        lyout_share = findViewById(R.id.lyout_share);
        lyout_repost = findViewById(R.id.lyout_repost);
        lyout_delete = findViewById(R.id.lyout_delete);
        loutOption = findViewById(R.id.loutOption);
        lyout_start = findViewById(R.id.lyout_start);
        lyout_progress = findViewById(R.id.lyout_progress);
        lyout_cancel = findViewById(R.id.lyout_cancel);
        mCardViewShare = findViewById(R.id.CardViewShare);
        rate_us = findViewById(R.id.CardViewRate);
        btn_feedback = findViewById(R.id.btn_feedbak);
        btn_ratenow = findViewById(R.id.btn_ratenow);
        prog_download = findViewById(R.id.prog_download);
        pBar = findViewById(R.id.pBar);
        // Starts Broadcastservice only when it is not already listed as running, so a live
        // instance gets no extra start command.
        if (!isMyServiceRunning(Broadcastservice.class)) {
            startService(new Intent(MainActivity.this, Broadcastservice.class));
        }
        // Opens the current file in a video player through a FileProvider URI built from the
        // package name plus ".provider". The read and write grant flags let the receiving app open
        // that URI.
        img_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(uri, "video/*");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found, Toast.LENGTH_LONG).show();
                }
                lyout_start.setVisibility(View.GONE);
            }
        });
        // Broadcasts "cancel_download" to whatever component listens, then resets the screen to
        // the logo state. The file field and the receiver registration are left untouched.
        lyout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("cancel_download");
                sendBroadcast(intent);
                img_inimg.setVisibility(View.GONE);
                img_instavideo.setVisibility(View.GONE);
                lyout_video.setVisibility(View.GONE);
                lyout_progress.setVisibility(View.GONE);
                img_logo.setVisibility(View.VISIBLE);
                loutOption.setVisibility(View.GONE);
            }
        });
        lyout_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Image posts keep vidstrData at "null". For a video post, sharing waits until the
                // finished download has filled video_path.
                if (vidstrData.equalsIgnoreCase("null")) {
                    share_image(getString(R.string.share));
                } else {
                    if (video_path.equalsIgnoreCase("null")) {
                        Toast.makeText(getApplicationContext(), R.string.wait_while_download, Toast.LENGTH_LONG).show();
                    } else {
                        share_video(getString(R.string.share));
                    }
                }
            }
        });
        lyout_repost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same checks as share, but the repost action string makes the share
                // methods target the com.instagram.android package.
                if (vidstrData.equalsIgnoreCase("null")) {
                    share_image(getString(R.string.repost));
                } else {
                    if (video_path.equalsIgnoreCase("null")) {
                        Toast.makeText(getApplicationContext(), R.string.wait_while_download, Toast.LENGTH_LONG).show();
                    } else {
                        share_video(getString(R.string.repost));
                    }
                }
            }
        });
        // Deletes only the current file field, which is the JPEG after save() and the MP4 after a
        // finished video, then restores the empty logo screen.
        lyout_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file != null)
                    file.delete();

                img_logo.setVisibility(View.VISIBLE);
                img_inimg.setVisibility(View.GONE);
                img_instavideo.setVisibility(View.GONE);
                lyout_video.setVisibility(View.GONE);
                lyout_progress.setVisibility(View.GONE);
                loutOption.setVisibility(View.GONE);
                if (adView != null)
                    adView.setVisibility(View.GONE);
                mCardViewShare.setVisibility(View.GONE);
                rate_us.setVisibility(View.GONE);
            }
        });
        // Opens com.instagram.android when installed and finishes this activity; otherwise it
        // shows a toast.
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appinstalled("com.instagram.android")) {
                    Intent openinstagram = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                    startActivity(openinstagram);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.instagram_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_ratenow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        btn_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gathers screen size, SDK level and the device label to prefill a feedback email.
                // The message/rfc822 type limits the chooser to apps that accept email.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                int width = displayMetrics.widthPixels;
                String versionName = null;
                PackageManager pm = getApplicationContext().getPackageManager();
                PackageInfo pInfo = null;
                try {
                    pInfo = pm.getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The version name is appended directly to the app name in the subject, with no
                // separator.
                versionName = pInfo.versionName;
                Intent emailintent = new Intent(Intent.ACTION_SEND);
                emailintent.setType("message/rfc822");
                emailintent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.developer_email)});
                emailintent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + versionName);
                emailintent.putExtra(Intent.EXTRA_TEXT, "\n Device :" + getDeviceName() + "\n SystemVersion:" + Build.VERSION.SDK_INT + "\n Display Height  :" + height + "px\n Display Width  :" + width + "px" + "\n\nPlease write your problem to us we will try our best to solve it ..\n");
                startActivity(Intent.createChooser(emailintent, "Send Email"));
            }
        });
        mCardViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_out) + getResources().getString(R.string.app_name) + ". https://play.google.com/store/apps/details?id=" + getPackageName());
                Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share) + getResources().getString(R.string.app_name));
                startActivity(chooserIntent);
            }
        });
    }

    private void share_video(String action) {
        if (action.equalsIgnoreCase(getString(R.string.repost))) {
            Intent instaIntent = new Intent(Intent.ACTION_SEND);
            instaIntent.setType("video/*");
            instaIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.downloaded_using) + appname);
            instaIntent.putExtra(Intent.EXTRA_STREAM, video_uri);
            instaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            instaIntent.setPackage("com.instagram.android");
            startActivity(Intent.createChooser(instaIntent, getString(R.string.share_video_using)));
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.download_using) + appname);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, video_uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_video_using)));
        }
    }

    /**
     * Works only while the image view is visible. It reuses the bmoverlay captured by save(), or
     * grabs the view's drawing cache if there is none. It then rewrites that bitmap as a JPEG
     * under the name chosen by save() and shares the FileProvider URI of that file.
     */
    private void share_image(String action) {
        if (img_inimg.getVisibility() == View.VISIBLE) {
            if (bmoverlay == null) {
                img_inimg.buildDrawingCache(true);
                bmoverlay = img_inimg.getDrawingCache(true);
            }

            ImageDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + AllStaticData.RootDirectory + File.separator + AllStaticData.ImageDirectory + File.separator);
            if (!ImageDirectory.exists()) {
                ImageDirectory.mkdirs();
            }
            // Only save() sets imagefileName, so an image that was never saved cannot be shared
            // and a toast is shown instead.
            if (imagefileName != null)
                datafile = new File(ImageDirectory, imagefileName);
            else {
                Toast.makeText(getApplicationContext(), R.string.problem_in_share_image, Toast.LENGTH_LONG).show();
                return;
            }
            // A write failure is only logged; share_uri then keeps its previous value, which may
            // still be null.
            try {
                FileOutputStream fOut = new FileOutputStream(datafile, false);
                bmoverlay.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();
                share_uri = FileProvider.getUriForFile(this, "com.syrevio.save.provider", datafile);
            } catch (Exception e) {
                Log.i("save", "" + e);
            }
            // Repost restricts the chooser to com.instagram.android through setPackage, while
            // share leaves the target open.
            if (action.equalsIgnoreCase(getString(R.string.repost))) {
                Intent instaIntent = new Intent(Intent.ACTION_SEND);
                instaIntent.setType("image/JPEG");
                instaIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.downloaded_using) + appname);
                instaIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
                instaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                instaIntent.setPackage("com.instagram.android");
                startActivity(Intent.createChooser(instaIntent, getString(R.string.share_image_using)));
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/JPEG");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.downloaded_using) + appname);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image_using)));
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.select_image_instagram, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a string from the "pref" preferences file, falling back to "0" when the key is absent.
     * onPostResume uses it for the stored thumbnail URL.
     */
    private String getpreferences(String key) {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE);
        return settings.getString(key, "0");
    }

    /**
     * Downloads the thumbnail on a new plain thread and stores the decoded image in the bitmap
     * field, with no hand-off to the UI thread; profileasync.onPreExecute later shows whatever
     * bitmap holds. A stream that cannot be decoded leaves bitmap null. A malformed URL, such as
     * the "0" default from getpreferences, throws an IOException subclass that is only logged.
     */
    private void fetchThumbnail(final String thumbUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    imageurl = new URL(thumbUrl);
                    InputStream input = imageurl.openConnection().getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                } catch (IOException e) {
                    Log.i("", "" + e);
                }
            }
        }).start();
    }

    /**
     * Hook for the legacy showDialog API. Id 0 builds, or reuses, a non-cancelable horizontal
     * dialog with a range of 0 to 100; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type:
                if (pDialog == null)
                    pDialog = new ProgressDialog(MainActivity.this);
                pDialog.setMessage(getString(R.string.preparing_for_repost));
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Captures what img_inimg currently draws, not the downloaded bitmap itself, so it must run
     * after the view has rendered the new image. profileasync therefore posts it with a delay.
     */
    private void save() {

        img_inimg.buildDrawingCache(true);
        bmoverlay = img_inimg.getDrawingCache(true);
        Calendar cl = Calendar.getInstance();
        // "h" is the 12-hour clock, so 3 am and 3 pm both format as "3"; "d" and "m" are unpadded.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat styear = new SimpleDateFormat("yyyy");
        SimpleDateFormat stday = new SimpleDateFormat("d");
        SimpleDateFormat sthour = new SimpleDateFormat("h");
        SimpleDateFormat stmin = new SimpleDateFormat("m");
        formattedYear = styear.format(cl.getTime());
        formattedHour = sthour.format(cl.getTime());
        formattedDay = stday.format(cl.getTime());
        formattedMinute = stmin.format(cl.getTime());
        Random r = new Random();
        int randomNumber = r.nextInt(100);
        // The name is "IMG_", then a random number from 0 to 99, then yyyy_MM_dd_hh in English
        // digits; random 42 gives "IMG_42" followed by the underscored date and hour. Two saves in
        // the same clock hour that draw the same number get the same name, and the second
        // overwrites the first because the stream opens with append set to false.
        imagefileName = "IMG_" + randomNumber + new SimpleDateFormat("yyyy_MM_dd_hh", Locale.ENGLISH).format(cl.getTime()) + ".jpg";
        file = new File(ImageDirectory, imagefileName);
        try {
            FileOutputStream fOut = new FileOutputStream(file, false);
            bmoverlay.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();
            path = ImageDirectory.getPath();
            path = path + imagefileName;
            // The media scan makes the JPEG show up in gallery apps. The share options are
            // revealed only after the write has succeeded.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(file));
            sendBroadcast(scanIntent);
            loutOption.setVisibility(View.VISIBLE);
            if (adView != null && adLoad)
                adView.setVisibility(View.VISIBLE);
            mCardViewShare.setVisibility(View.VISIBLE);
            rate_us.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a file name and hands vidstrData, the name and the thumbnail URL to DownloadService.
     * The receiver is registered before startService, so no early progress broadcast arrives
     * before it is listening.
     */
    private void video() {
        loutPBar.setVisibility(View.GONE);
        pBar.setVisibility(View.GONE);
        Calendar cl = Calendar.getInstance();
        SimpleDateFormat styear = new SimpleDateFormat("yyyy");
        SimpleDateFormat stday = new SimpleDateFormat("d");
        SimpleDateFormat sthour = new SimpleDateFormat("h");
        SimpleDateFormat stmin = new SimpleDateFormat("m");
        formattedYear = styear.format(cl.getTime());
        formattedHour = sthour.format(cl.getTime());
        formattedDay = stday.format(cl.getTime());
        formattedMinute = stmin.format(cl.getTime());
        Random r = new Random();
        int randomNumber = r.nextInt(100);
        // The parts are joined with no separators or padding. Random 7, day 5, hour 3 and minute 9
        // give "Video_7", the four-digit year, then "539.mp4". Different times can give the same
        // digits: day 1 at hour 12 and day 11 at hour 2 both give "112" before the minute.
        video_fname = "Video_" + randomNumber + formattedYear + formattedDay + formattedHour + formattedMinute + ".mp4";
        img_logo.setVisibility(View.GONE);
        lyout_progress.setVisibility(View.VISIBLE);
        registerReceiver(update_progress, new IntentFilter("update_progress"));
        Intent intent = new Intent(MainActivity.this, DownloadService.class);
        intent.putExtra("url", vidstrData);
        intent.putExtra("video_fname", video_fname);
        intent.putExtra("thumb", srcdata);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Runs after each resume and picks the link to fetch. The first choice is an intent with
     * "flag" 1 and a "link" extra; next a stored "flag" 1 with a "link" in the "appstart"
     * preferences; otherwise, on the first pass only, an interstitial ad. A link is fetched only
     * if it differs from the one already shown and no DownloadService is running.
     */
    @Override
    protected void onPostResume() {
        SharedPreferences mPrefs = getSharedPreferences("appstart", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts the thread policy on this thread, including the default ban on
            // network access from the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        txt_link = findViewById(R.id.txt_link);
        // Resuming during a download registers the receiver again and restarts the thumbnail fetch
        // from the URL stored under "thumb".
        if (isMyServiceRunning(DownloadService.class)) {
            img_logo.setVisibility(View.GONE);
            lyout_progress.setVisibility(View.VISIBLE);
            registerReceiver(update_progress, new IntentFilter("update_progress"));
            fetchThumbnail(getpreferences("thumb"));
        }
        if (getIntent().getIntExtra("flag", 0) == 1) {
            if (!((txt_link.getText().toString()).equalsIgnoreCase(getIntent().getStringExtra("link")))) {
                if (!isMyServiceRunning(DownloadService.class)) {
                    txt_link.setText(getIntent().getStringExtra("link"));
                    loutPBar.setVisibility(View.VISIBLE);
                    pBar.setVisibility(View.VISIBLE);
                    new profileasync().execute();
                    // Clearing the stored flag after starting keeps the next resume from picking
                    // up the same stored link again.
                    SharedPreferences.Editor ed = mPrefs.edit();
                    ed.putInt("flag", 0);
                    ed.commit();
                }
            }
        } else if (mPrefs.getInt("flag", 0) == 1) {
            // Stored links that do not contain "instagram" are ignored, and the stored flag stays
            // set.
            if (!((mPrefs.getString("link", "null")).contains("instagram"))) {
            } else if (!((txt_link.getText().toString()).equalsIgnoreCase(mPrefs.getString("link", "null")))) {
                if (!isMyServiceRunning(DownloadService.class)) {
                    txt_link.setText(mPrefs.getString("link", "null"));
                    loutPBar.setVisibility(View.VISIBLE);
                    pBar.setVisibility(View.VISIBLE);
                    new profileasync().execute();
                    SharedPreferences.Editor ed = mPrefs.edit();
                    ed.putInt("flag", 0);
                    ed.commit();
                }
            }
        } else if (isFirstOpen) {
            // isFirstOpen turns false only here, so the interstitial is requested once per
            // activity instance, and only on a resume that found no link to fetch.
            loadInterstitialAd();
            isFirstOpen = false;
        }
        super.onPostResume();
    }

    private void initHandler() {
    }

    /**
     * Compares this class name against each entry from getRunningServices, with Integer.MAX_VALUE
     * as the cap on how many entries are returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the post page off the UI thread. onPreExecute resets state, doInBackground reads the
     * meta tags and downloads the preview, and onPostExecute picks the image path or the video
     * path. It reads the link from txt_link, so the caller must place the link there before
     * execute().
     */
    public class profileasync extends AsyncTask<Void, Integer, Void> {

        protected void onPreExecute() {
            Intent intent = new Intent("close_notification");
            sendBroadcast(intent);
            // Resetting both markers to "null" makes the share buttons treat the post as undecided
            // until the scrape sets vidstrData.
            vidstrData = "null";
            video_path = "null";
            img_inimg.setVisibility(View.GONE);
            lyout_video.setVisibility(View.GONE);
            lyout_progress.setVisibility(View.GONE);
            // Shows whatever bitmap holds at this point, which may be a thumbnail from an earlier
            // post or from fetchThumbnail.
            img_inimg.setImageBitmap(bitmap);
            prog_download.setProgress(0);
            txt_outof.setText("0/100");
            txt_progress.setText("0%");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // txt_link is read here, on the worker thread, which is why its text must be set
            // before execute().
            url = txt_link.getText().toString();
            Log.i("Doc", "" + url);
            try {
                Log.i("Doc", "" + url);
                document = Jsoup.connect(url).get();
                Log.i("Doc", "" + document);
                Elements metaElems = document.getElementsByTag("meta");
                for (Element element : metaElems) {
                    String property = element.attr("property");
                    // The og:image content, resolved to an absolute URL, becomes srcdata, which
                    // serves as both the preview image and the thumbnail handed to
                    // DownloadService. If several tags match, the last one wins.
                    if (property != null && property.equals("og:image")) {
                        srcdata = element.absUrl("content");
                        Log.i("src", "" + srcdata);
                    }
                    if (property != null && property.equals("og:description")) {
                        // If the resolved og:description value has more than five space-separated
                        // parts, only the sixth is kept. Every "@" is then removed, so a sixth
                        // word "@name" yields "name".
                        title = element.absUrl("content");
                        String[] separated = title.split(" ");
                        if (separated.length > 5)
                            title = separated[5];
                        title = title.replace("@", "");
                        Log.i("src", "" + title);
                    }
                }
                // The page is fetched a second time and scanned only for og:video:secure_url. A
                // page without that tag leaves vidstrData at "null", which marks the post as an
                // image.
                doc = Jsoup.connect(url).get();
                metaElems = doc.getElementsByTag("meta");
                for (Element element : metaElems) {
                    String property = element.attr("property");
                    if (property != null && property.equals("og:video:secure_url")) {
                        vidstrData = element.absUrl("content");
                    }
                }
                // Downloads the preview synchronously here. A malformed srcdata or a failed
                // connection raises an IOException that the catch only prints, leaving bitmap
                // unchanged.
                imageurl = new URL(srcdata);
                InputStream input = imageurl.openConnection().getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Any NullPointerException while updating the UI becomes a failure toast. The
            // vidstrData check decides between saving the image and starting the video download.
            try {
                img_logo.setVisibility(View.GONE);
                if (vidstrData.equalsIgnoreCase("null")) {
                    img_inimg.setVisibility(View.VISIBLE);
                    img_instavideo.setVisibility(View.GONE);
                    img_inimg.setImageBitmap(bitmap);
                    lyout_video.setVisibility(View.GONE);
                    loutPBar.setVisibility(View.GONE);
                    pBar.setVisibility(View.GONE);
                    // Image path: save() runs after 700 ms, giving the view time to draw the newly
                    // set bitmap before its drawing cache is read.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            save();
                        }
                    }, 700);
                } else {
                    // Video path: the preview bitmap is set on the hidden image view, and video()
                    // starts the download service.
                    img_inimg.setVisibility(View.GONE);
                    img_inimg.setImageBitmap(bitmap);
                    video();
                }
            } catch (NullPointerException e) {
                loutPBar.setVisibility(View.GONE);
                pBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.fail_load_media, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button only opens the drawer and then falls through to super. The gallery item
        // returns true. The instagram item launches com.instagram.android and finishes this
        // activity when that app is installed.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (result != null) {
                result.openDrawer();
            }
        }
        if (id == R.id.action_gallary) {
            Intent intent = new Intent(MainActivity.this, GallaryActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.instagram) {
            if (appinstalled("com.instagram.android")) {
                Intent openinstagram = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                startActivity(openinstagram);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Instagram is not installed!", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses getPackageInfo as an existence test: success means the package is installed, and
     * NameNotFoundException means it is not.
     */
    private boolean appinstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true when any network whose type name is WIFI or MOBILE is connected; other types,
     * such as ethernet, are not counted.
     */
    public boolean HaveNetworkConnection() {
        boolean HaveConnectedWifi = false;
        boolean HaveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    HaveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    HaveConnectedMobile = true;
        }
        return HaveConnectedWifi || HaveConnectedMobile;
    }

    /**
     * Reads "AppIntro" from the AllStaticData.MyPREFERENCES file; an absent key counts as true.
     */
    public Boolean getAppIntro(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AllStaticData.MyPREFERENCES, MODE_PRIVATE);
        return prefs.getBoolean("AppIntro", true);
    }

    /**
     * Builds a fresh interstitial on each call and shows it as soon as it loads, through
     * showInterstitial from onAdLoaded. If loading fails, nothing is shown and no retry is made.
     */
    private void loadInterstitialAd() {

        adRequestint = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device_id)).build();
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                showInterstitial();
            }
        });
        mInterstitialAd.loadAd(adRequestint);
    }

    /**
     * show() is called only for an interstitial that exists and has finished loading.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

}

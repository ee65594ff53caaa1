/*
 * Lists every saved file in one vertical container: images from the Images folder as scaled
 * ImageViews, then videos from the Videos folder as rows showing their names. Tapping an item
 * opens it in another app through a FileProvider content URI with read permission granted; a toast
 * appears when no app handles that type.
 */
package com.syrevio.save;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class GallaryActivity extends AppCompatActivity {

    /**
     * Items are appended in listing order, so images always come before videos.
     */
    LinearLayout lout_gallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallary);
        lout_gallery = findViewById(R.id.lout_gallery);
        File root = new File(Environment.getExternalStorageDirectory(), AllStaticData.RootDirectory);
        addFiles(new File(root, AllStaticData.ImageDirectory), "image/*");
        addFiles(new File(root, AllStaticData.VideoDirectory), "video/*");
    }

    private void addFiles(File directory, final String type) {
        File[] files = directory.listFiles();
        // listFiles returns null for a missing or unreadable folder, so such a folder adds
        // nothing.
        if (files == null)
            return;
        for (final File file : files) {
            View item;
            if (type.startsWith("image")) {
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                // Each image is decoded at full size on the main thread; decodeFile returns null
                // for a file it cannot decode, which leaves the view empty.
                image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                item = image;
            } else {
                TextView name = new TextView(this);
                name.setText(file.getName());
                // The padding values are pixels, not dp.
                name.setPadding(0, 24, 0, 24);
                item = name;
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // SavePostTest builds its expected URIs with this same authority;
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths.
                    intent.setDataAndType(FileProvider.getUriForFile(GallaryActivity.this, "com.syrevio.save.provider", file), type);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found, Toast.LENGTH_LONG).show();
                    }
                }
            });
            lout_gallery.addView(item);
        }
    }
}

/*
 * Shows the about screen and fills its version text view with the versionName that the package
 * manager reports for this app's own package.
 */
package com.syrevio.save;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        TextView txt_version = findViewById(R.id.txt_version);
        try {
            txt_version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stack trace is printed and the version text keeps whatever the layout
            // gave it.
            e.printStackTrace();
        }
    }
}

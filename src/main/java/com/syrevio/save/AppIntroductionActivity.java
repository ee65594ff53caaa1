/*
 * Shows the first-run introduction; its button stores false under the AppIntro key in the MyPrefs
 * preferences and closes the screen.
 */
package com.syrevio.save;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class AppIntroductionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_introduction);
        Button btn_got_it = findViewById(R.id.btn_got_it);
        btn_got_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the flag is stored before finish;
                // MainActivityTest expects a second MainActivity launch not to start this screen
                // again.
                getSharedPreferences(AllStaticData.MyPREFERENCES, MODE_PRIVATE).edit().putBoolean("AppIntro", false).commit();
                finish();
            }
        });
    }
}

/*
 * Shows the about screen and appends the installed package's version name to the label's layout
 * text, so a label "Version" reads "Version : " followed by the name.
 */
package com.ixrevo.carrecorder.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ixrevo.carrecorder.R;

public class AboutActivity extends Activity {
    TextView versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        versionCode = (TextView) findViewById(R.id.about_version_code);

        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo("com.ixrevo.carrecorder", PackageManager.GET_CONFIGURATIONS).versionName;
            versionCode.setText(versionCode.getText()+" : "+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the label keeps its layout text unchanged.
            e.printStackTrace();
        }
    }
}

/*
 * Starts MainActivity on a freshly set up phone and follows two actions. The About menu item must
 * open AboutActivity, whose version label ends with the version name "1.0". The feedback action
 * must give a chooser wrapping a plain-text send whose subject names the app.
 */
package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {

    private MainActivity main;

    @Before
    public void setUp() {
        Phone.setUp();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void aboutShowsTheVersionName() {
        // Menu.FIRST is the item id the About entry is looked up by.
        shadowOf(main).clickMenuItem(Menu.FIRST);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Built by hand from the recorded intent, as Robolectric does not start activities itself.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        String label = ((TextView) about.findViewById(R.id.about_version_code)).getText().toString();
        // The label is the failure message, so a wrong text shows in the report.
        assertTrue(label, label.endsWith("1.0"));
    }

    @Test
    public void feedbackOpensTheChooserToSendTextNamingTheApp() {
        Intent chooser = Recorded.tap(main, 4);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Intent.createChooser puts the send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // contains rather than equals: showFeedback adds the version name after the label, e.g.
        // "Car Recorder 1.0".
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Car Recorder"));
    }
}

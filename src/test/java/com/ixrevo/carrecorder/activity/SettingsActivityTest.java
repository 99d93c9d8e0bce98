/*
 * Tests SettingsActivity opened from the home grid. openSettings waits for the home screen's
 * storage line first, then builds settings from the intent of grid item 5. open clicks a
 * preference's row in the settings list to show its dialog; choose picks an item in that dialog,
 * and enter types into a text preference, presses OK and returns what was stored. The tests check
 * that list entries come from the device (cameras, sizes, focus modes, storage volumes), that
 * numbers outside their range keep the old value, and that a chosen video path is what
 * CarRecorderUtil.getVideoPath returns.
 */
package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.util.CarRecorderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/** Settings, opened from the home grid, and the rules its values rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Suffix added to each storage root to form a video path.
     */
    private static final String VIDEO = "/Android/data/com.ixrevo.carrecorder/video";

    @Before
    public void setUp() {
        Phone.setUp();
    }

    private SettingsActivity openSettings() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Let the home screen's storage check, which reads the video path, finish first.
        TextView free = main.findViewById(R.id.freeUsageTextView);
        Phone.waitFor(() -> free.getText().length() > 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                Recorded.tap(main, 5)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the preference's row on the settings screen, as the user opens its dialog. */
    private static AlertDialog open(SettingsActivity settings, Preference preference) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row is matched by identity with the preference object and clicked with a null
            // view, as a user tap reaches the same item listener.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(SettingsActivity settings, String key, int item) {
        shadowOf(open(settings, settings.findPreference(key))).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String enter(SettingsActivity settings, String key, String text) {
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        AlertDialog dialog = open(settings, preference);
        preference.getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the stored string, so a refused entry gives back the previous value.
        return PreferenceManager.getDefaultSharedPreferences(settings).getString(key, null);
    }

    private static void assertList(SettingsActivity settings, String key, String[] entries, String[] values) {
        ListPreference preference = (ListPreference) settings.findPreference(key);
        assertArrayEquals(entries, preference.getEntries());
        assertArrayEquals(values, preference.getEntryValues());
    }

    @Test
    public void opensFromHomeWithListsFromTheDeviceAndKeepsAChoice() throws Exception {
        SettingsActivity settings = openSettings();
        // The single back camera yields one entry, with value "0".
        assertList(settings, "camera_id", new String[]{"Camera 1(back)"}, new String[]{"0"});
        String[] sizes = {"320x240", "640x480", "1280x720"};
        assertList(settings, "video_pixel", sizes, sizes);
        assertList(settings, "video_focus_mode", new String[]{"Auto", "Infinity", "Continuous video"},
                new String[]{"auto", "infinity", "continuous-video"});
        // One storage volume gives one choice: its root plus the video suffix.
        String[] paths = {Phone.storage() + VIDEO};
        assertList(settings, "video_path", paths, paths);

        // Item 1 of the focus dialog is "Infinity", stored as its value "infinity".
        choose(settings, "video_focus_mode", 1);
        assertEquals("infinity", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("video_focus_mode", null));
    }

    @Test
    public void numbersOutsideTheirRangeAreRefusedWithAHint() throws Exception {
        SettingsActivity settings = openSettings();
        // 0 is refused and the default 30 stays; the toast gives the 1–99 range.
        assertEquals("30", enter(settings, "number_video", "0"));
        assertEquals("Please enter a number from 1 to 99", ShadowToast.getTextOfLatestToast());
        // 100 is one past the range and refused; 99 is its top and accepted.
        assertEquals("30", enter(settings, "number_track", "100"));
        assertEquals("99", enter(settings, "number_track", "99"));
        // The cycle's range is 1–60: 61 leaves the default 10, and 60 is stored and shown as the
        // summary.
        assertEquals("10", enter(settings, "muintes_cycle", "61"));
        assertEquals("Please enter a number from 1 to 60", ShadowToast.getTextOfLatestToast());
        assertEquals("60", enter(settings, "muintes_cycle", "60"));
        assertEquals("60", settings.findPreference("muintes_cycle").getSummary());
    }

    @Test
    public void aNewVideoPathIsUsedByTheNextRecording() throws Exception {
        // A second storage volume, a sibling of the first, is mounted so the path list offers two
        // roots.
        File card = new File(Phone.storage().getParentFile(), "sdcard1");
        card.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sdcard1", card, "SD card", Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).build());
        SettingsActivity settings = openSettings();
        // getVideoPath adds a trailing slash to the stored path.
        assertEquals(Phone.storage() + VIDEO + "/", CarRecorderUtil.getVideoPath(settings));
        // Item 1 is the card's path; the next call to getVideoPath returns it.
        choose(settings, "video_path", 1);
        assertEquals(card + VIDEO + "/", CarRecorderUtil.getVideoPath(settings));
    }
}

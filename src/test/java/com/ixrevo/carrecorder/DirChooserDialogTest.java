/*
 * Drives DirChooserDialog in a bare Robolectric activity over folders made under the phone's
 * storage root. entries reads the names the list's adapter holds and click taps a row by its name.
 * The test browses down and back up, then checks three endings. OK on a folder deleted after it
 * was entered shows an alert and leaves the dialog open with no choice. OK on Movies hands that
 * folder back and closes the dialog. Cancel after reopening leaves no choice.
 */
package com.ixrevo.carrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirChooserDialogTest {

    private ListView list;

    @Before
    public void setUp() {
        Phone.setUp();
    }

    private List<String> entries() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        // Only the names after the first are sorted, so ".." stays at index 0 and the comparison
        // does not hang on the order the folders are listed in.
        Collections.sort(names.subList(1, names.size()));
        return names;
    }

    private void click(String name) {
        // Stays -1 when no row has the name; with duplicates the last match wins.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            position = name.equals(list.getAdapter().getItem(i)) ? i : position;
        }
        list.performItemClick(null, position, position);
    }

    @Test
    public void browsesRefusesAnUnwritableFolderAndHandsBackTheChoice() {
        File root = Phone.storage();
        // mkdirs on "Movies/Trips" makes both folders; ".hidden" and "LOST.DIR" must not appear in
        // the list below.
        for (String dir : new String[]{"DCIM", "Movies/Trips", ".hidden", "LOST.DIR"}) {
            new File(root, dir).mkdirs();
        }
        DirChooserDialog dialog = new DirChooserDialog(Robolectric.setupActivity(Activity.class));
        dialog.show();
        list = dialog.findViewById(R.id.list_dir);
        List<String> top = Arrays.asList("..", "DCIM", "Movies");
        assertEquals(top, entries());
        click("Movies");
        assertEquals(Arrays.asList("..", "Trips"), entries());
        click("..");
        assertEquals(top, entries());

        click("DCIM");
        // Deleted after it was entered, so the dialog still stands in DCIM although the folder no
        // longer exists and cannot be written to.
        new File(root, "DCIM").delete();
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals("This folder can't be written to.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertNull(dialog.getChooseDir());

        // ".." still leads back to the root from the deleted DCIM.
        click("..");
        click("Movies");
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals(new File(root, "Movies"), dialog.getChooseDir());
        assertFalse(dialog.isShowing());

        // Although Movies was chosen before, reopening and cancelling leaves getChooseDir null
        // again.
        dialog.show();
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertNull(dialog.getChooseDir());
        assertFalse(dialog.isShowing());
    }
}

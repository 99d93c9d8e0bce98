package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void showsTheSixActionsWithTheirNames() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = activity.findViewById(R.id.main_action);
        String[] names = {"Record", "Video List", "Show Track", "Fuel Consumption", "Feedback", "Settings"};
        assertEquals(6, grid.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.actionItemName);
            assertEquals(names[i], name.getText().toString());
        }
    }
}

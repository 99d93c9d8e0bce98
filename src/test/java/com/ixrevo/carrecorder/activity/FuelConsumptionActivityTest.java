/*
 * Tests the fuel screens under Robolectric: rows are seeded straight through FuelConsumptionDao,
 * and the tests check what the list and the form show, toast and store. setUp builds the home
 * screen first. openList taps its grid to get the list, and openForm builds the form from whatever
 * intent the list last started, so openForm must follow a click that started the form. ok types
 * the form's fields in a fixed order and presses OK. Every click is followed by idling the main
 * looper so posted work, such as toasts, finishing and restarts, has run before the assertions.
 * The DAO and the screens share one database, so rows saved here are the rows the list reads.
 */
package com.ixrevo.carrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.FuelConsumptionDao;
import com.ixrevo.carrecorder.entity.FuelConsumption;
import com.ixrevo.carrecorder.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

/** The fuel list and the add / edit form, opened from the home grid, and the form's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FuelConsumptionActivityTest {

    /**
     * Home screen built in setUp; openList taps its grid to reach the list.
     */
    private MainActivity main;
    /**
     * Writes to the same database the screens read, so save() seeds exactly what the list shows.
     */
    private FuelConsumptionDao dao;

    @Before
    public void setUp() {
        Phone.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dao = new FuelConsumptionDao(DatabaseHelper.newInstance(main).getWritableDatabase());
    }

    /**
     * Unit price is derived rather than passed: 300 spent on 40 litres stores 7.5.
     */
    private void save(String day, int mileage, float litre, float amount) {
        FuelConsumption f = new FuelConsumption();
        f.setRefuelTime(day);
        f.setMileage(mileage);
        f.setLitre(litre);
        f.setAmount(amount);
        f.setUnitPrice(amount / litre);
        dao.addFuelConsumption(f);
    }

    /**
     * Clicks only post work to the main looper; running everything queued makes the toast, finish
     * or refreshed list visible to the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grid item 3 is "Fuel Consumption" (the order MainActivityTest checks), and the list is built
     * from the very intent the home screen started.
     */
    private ActivityController<FuelConsumptionActivity> openList() {
        ActivityController<FuelConsumptionActivity> list = Robolectric.buildActivity(
                FuelConsumptionActivity.class, Recorded.tap(main, 3)).setup();
        idle();
        return list;
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call needs a new start, such
     * as the add button or a row tap.
     */
    private static AddFuelConsumptionActivity openForm(Activity from) {
        AddFuelConsumptionActivity form = Robolectric.buildActivity(AddFuelConsumptionActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return form;
    }

    /**
     * The class's tall-screen qualifier lets every seeded row be laid out, so getChildAt finds a
     * view for each row the tests use.
     */
    private static ListView rows(Activity list) {
        return list.findViewById(R.id.listView1);
    }

    private static AddFuelConsumptionActivity tap(Activity list, int row) {
        ListView rows = rows(list);
        // Clicks with the row's view, position and adapter id, the same arguments a real tap gives
        // the list's item listener.
        rows.performItemClick(rows.getChildAt(row), row, rows.getAdapter().getItemId(row));
        return openForm(list);
    }

    /** The text of view id in list row `row`, or on the whole screen when row is -1. */
    private static String text(Activity a, int row, int id) {
        // With row -1 the id is looked up from the decor view, which covers the whole form.
        // Otherwise only that row's child view is searched, so ids repeated in each row resolve
        // per row.
        return ((TextView) (row < 0 ? a.getWindow().getDecorView() : rows(a).getChildAt(row)).findViewById(id))
                .getText().toString();
    }

    /** Types mileage, unit price, amount, litres (as many as given) and taps OK. */
    private static void ok(Activity form, String... fields) {
        // Only as many fields as given are typed; later fields keep whatever the form already
        // holds, which the tests rely on between successive ok calls.
        int[] ids = {R.id.editText2, R.id.editText4, R.id.editText5, R.id.editText6};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(fields[i]);
        }
        // Idling after OK lets the save, the toast and any finish run before the caller checks
        // them.
        form.findViewById(R.id.button_ok).performClick();
        idle();
    }

    @Test
    public void listShowsRefuelsNewestFirstWithStretchFiguresAndLongPressDeletes() {
        // Each row's figures cover the stretch from that refuel to the next, using its own litres
        // and money. Between January and February that is 1500 − 1000 = 500 km, 40 L / 500 km ×
        // 100 = 8, and 300 / 500 = 0.6.
        save("2024/01/01", 1000, 40, 300);
        save("2024/02/01", 1500, 30, 240);
        save("2024/03/01", 2000, 35, 280);
        FuelConsumptionActivity list = openList().get();
        // The newest refuel has no later reading, so it shows "--"; February gives 500 km, 30 /
        // 500 × 100 = 6 and 240 / 500 = 0.48.
        String[][] shown = {{"2024/03/01", "--", "--", "--"}, {"2024/02/01", "500", "6", "0.48"},
                {"2024/01/01", "500", "8", "0.6"}};
        int[] ids = {R.id.refuelTime, R.id.mileage1, R.id.avg_fuel_consumption1, R.id.avg_cost};
        assertEquals(3, rows(list).getAdapter().getCount());
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i < ids.length; i++) {
                assertEquals(shown[row][i], text(list, row, ids[i]));
            }
        }

        // Long-pressing the February row opens a dialog whose item 0 deletes it.
        rows(list).getChildAt(1).performLongClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(list).getAdapter().getCount());
        // With February gone, the January stretch is recomputed against March: 2000 − 1000 = 1000.
        assertEquals("2024/01/01", text(list, 1, R.id.refuelTime));
        assertEquals("1000", text(list, 1, R.id.mileage1));
    }

    @Test
    public void formAddsFromTheAddButtonAndEditsATappedRow() {
        save("2024/01/01", 1000, 40, 300);
        ActivityController<FuelConsumptionActivity> list = openList();
        // The cursor is kept so the test can later check that the list closes it when it reloads.
        Cursor shown = ((CursorAdapter) rows(list.get()).getAdapter()).getCursor();
        list.get().findViewById(R.id.button_add).performClick();
        // Pausing the list as the form opens over it means the later resume is what makes it
        // reload.
        list.pause();
        AddFuelConsumptionActivity form = openForm(list.get());
        form.findViewById(R.id.editText1).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.datePicker1)).updateDate(2024, 1, 1);
        date.findViewById(R.id.dialog_ok).performClick();
        idle();
        assertEquals("2024/02/01", text(form, -1, R.id.editText1));
        // Litres is left empty; the form derives it as amount over unit price: 300 / 6.5 =
        // 46.1538, shown as 46.15.
        ok(form, "1500", "6.5", "300");
        assertEquals("46.15", text(form, -1, R.id.editText6));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // Saving both finishes the form and starts the list again.
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(FuelConsumptionActivity.class.getName(), back.getComponent().getClassName());
        list.resume();
        idle();
        // On resume the list swaps in a fresh cursor and closes the one it had been showing.
        assertTrue(shown.isClosed());
        assertEquals("1500", text(list.get(), 0, R.id.mileage));
        // The new 1500 reading is the top row; the January row's stretch is now 1500 − 1000 = 500.
        assertEquals("500", text(list.get(), 1, R.id.mileage1));

        // Row 1 is the older, January record; the form opens filled with its values.
        form = tap(list.get(), 1);
        assertEquals("1000", text(form, -1, R.id.editText2));
        // Only mileage changes. 1100 still sits below the later 1500 reading, so the edit is
        // accepted.
        ok(form, "1100");
        List<FuelConsumption> saved = dao.getFuelConsumptionList();
        assertEquals(2, saved.size());
        // The DAO lists newest first, so index 1 is the edited January row, which keeps its date.
        assertEquals(1100, (int) saved.get(1).getMileage());
        assertEquals("2024/01/01", saved.get(1).getRefuelTime());
        // Editing one record leaves the other's unit price of 6.5 untouched.
        assertEquals(6.5f, dao.getFuelConsumption(saved.get(0).getFuelId()).getUnitPrice(), 0.001f);
    }

    /** A number still being typed stops neither the litres nor the form; litres keep a point in any locale. */
    @Test
    public void formTakesAPartialNumberAndSavesLitresInAnyLocale() {
        // The default locale is JVM-wide, so it is restored in finally for the tests that follow.
        // GERMANY uses a decimal comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            AddFuelConsumptionActivity form = Robolectric.setupActivity(AddFuelConsumptionActivity.class);
            // Amount "." is a number still being typed; it must not crash while litres is typed as
            // "1".
            ok(form, "1500", "6.5", ".", "1");
            // Unit price "." leaves no quotient to derive, so the litres "1" from the last call
            // stays and the save is refused.
            ok(form, "1500", ".", "300");
            assertEquals("1", text(form, -1, R.id.editText6));
            assertEquals("Failed", ShadowToast.getTextOfLatestToast());
            assertEquals(0, dao.getFuelConsumptionList().size());
            // Once both numbers parse, litres is derived again (300 / 6.5) and replaces the "1".
            // It is stored as 46.15 even under a comma locale.
            ok(form, "1500", "6.5", "300");
            assertEquals("Success", ShadowToast.getTextOfLatestToast());
            assertEquals(46.15f, dao.getFuelConsumptionList().get(0).getLitre(), 0.001f);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void formRefusesEmptyFieldsInOrderAndABackwardOdometer() {
        AddFuelConsumptionActivity form = Robolectric.setupActivity(AddFuelConsumptionActivity.class);
        String[] toasts = {"Please enter the odometer reading", "Please enter the unit price",
                "Please enter the amount", "Please enter how much fuel"};
        // Each pass fills one more field, so the toast names the first field still empty, in the
        // order mileage, unit price, amount, litres.
        String[] fields = {"", "", "", ""};
        // Litres is typed last, as "", so on the fourth pass it stays empty even after amount and
        // unit price could give a quotient.
        String[] values = {"1000", "6", "300", ""};
        for (int i = 0; i < 4; i++) {
            ok(form, fields);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            fields[i] = values[i];
        }
        assertEquals(0, dao.getFuelConsumptionList().size());

        save("2024/01/01", 1000, 40, 300);
        save("2024/03/01", 2000, 35, 280);
        String refused = "Save failed: the odometer reading does not fit the other records.";
        // 1500 lies between the stored 1000 and 2000 readings and is refused, and the two rows
        // stay as they were.
        ok(form, "1500", "6", "300");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(2, dao.getFuelConsumptionList().size());
        // Back-dated past a later, lower reading.
        ((EditText) form.findViewById(R.id.editText1)).setText("2024/02/01");
        ok(form, "2500", "6", "300");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(2, dao.getFuelConsumptionList().size());
        // Row 0 is the newest record (2000). Lowering it to 900 would put it below the earlier
        // 1000, so the stored reading stays 2000.
        form = tap(openList().get(), 0);
        ok(form, "900");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(2000, (int) dao.getFuelConsumptionList().get(0).getMileage());
    }
}

/*
 * Tests that DatabaseHelper leaves every database at schema version 4. A fresh install must import
 * the .mp4 files already in the video folder as videos of one shared journey. Hand-built databases
 * at versions 1, 2 and 3 must open at version 4 with the columns the DAOs use. assertDaosWork
 * writes and reads through each DAO, so a column missing after creation or upgrade makes a call
 * fail.
 */
package com.ixrevo.carrecorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixrevo.carrecorder.Phone;
import com.ixrevo.carrecorder.dao.FuelConsumptionDao;
import com.ixrevo.carrecorder.dao.JourneyDao;
import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.dao.VideoLatLngInfoDao;
import com.ixrevo.carrecorder.entity.FuelConsumption;
import com.ixrevo.carrecorder.entity.Video;
import com.ixrevo.carrecorder.entity.VideoLatLngInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * The Robolectric application context, used by both tests for the video folder and the
     * database file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void newInstallHasTheNewestSchemaAndImportsTheVideosAlreadyThere() throws Exception {
        File dir = new File(CarRecorderUtil.getVideoPath(context));
        dir.mkdirs();
        // notes.txt is there to show that only .mp4 files are imported; the names are expected
        // without their extension.
        for (String name : new String[]{"a.mp4", "b.mp4", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }
        SQLiteDatabase db = DatabaseHelper.newInstance(context).getWritableDatabase();
        assertEquals(4, db.getVersion());
        List<Video> videos = new VideoDao(db).getVideoList();
        assertEquals(2, videos.size());
        HashSet<String> names = new HashSet<>();
        for (Video v : videos) {
            names.add(v.getName());
            // Each imported video is expected to carry the journey id of the first video.
            assertEquals(videos.get(0).getJourneyId(), v.getJourneyId());
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), names);
        // The shared journey must also exist as a JOURNEY row.
        assertNotNull(new JourneyDao(db).getJourney(videos.get(0).getJourneyId()));
        assertDaosWork(db, videos.get(0).getJourneyId());
        db.close();
    }

    @Test
    public void databaseAtVersion1To3OpensAtVersion4WithEveryTableTheDaosUse() {
        File file = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        // Each pass deletes the file and rebuilds it, so each upgrade starts from that version's
        // tables alone.
        for (int version = 1; version <= 3; version++) {
            file.getParentFile().mkdirs();
            file.delete();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("create table JOURNEY(journeyId text primary key, startTime text, endTime text)");
            old.execSQL("create table VIDEO(videoId text primary key, journeyId text, name text, "
                    + "path text, orderNo integer, isSave text, startTime text)");
            // This table has no path column at any of these versions, so the upgrade must add it
            // before the DAO can read path.
            old.execSQL("create table VIDEO_LATLNG_INFO(journeyId text, videoId text, latLngInfo text, "
                    + "createTime text, primary key (journeyId,videoId))");
            // An old row with empty values, checked after the upgrade to make sure existing rows
            // end up with a path that is not null.
            old.execSQL("insert into VIDEO_LATLNG_INFO values ('j0', 'v0', '', '')");
            // FUEL_CONSUMPTION first appears at version 2, and unitPrice only at version 3. From
            // version 1 the upgrade must create the table, and from version 2 it must add
            // unitPrice.
            if (version > 1) {
                old.execSQL("create table FUEL_CONSUMPTION(fuelId text primary key, refuelTime text, "
                        + "mileage INTEGER, " + (version == 3 ? "unitPrice FLOAT, " : "")
                        + "litre FLOAT, amount FLOAT, mark text, createTime text, userId text)");
            }
            // The stored version is what DatabaseHelper compares against 4 when it picks the
            // upgrade steps.
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = DatabaseHelper.newInstance(context).getWritableDatabase();
            // The message names the starting version, so a failure shows which upgrade broke.
            assertEquals("from " + version, 4, db.getVersion());
            assertNotNull(new VideoLatLngInfoDao(db).getVideoLatLngInfo("v0").getPath());
            // "j1" differs from the "j0" row inserted above, so the journey list read back in
            // assertDaosWork holds only the new row.
            assertDaosWork(db, "j1");
            db.close();
        }
    }

    /** Writes and reads back a row through each DAO, so every column they name must exist. */
    private static void assertDaosWork(SQLiteDatabase db, String journeyId) {
        VideoLatLngInfo info = new VideoLatLngInfo();
        info.setJourneyId(journeyId);
        info.setVideoId("v1");
        info.setPath("/track/v1.json");
        new VideoLatLngInfoDao(db).addVideoLatLngInfo(info);
        // The path is read back through the journey query, which checks both the path column and
        // the journeyId lookup.
        assertEquals("/track/v1.json", new VideoLatLngInfoDao(db).getVideoLatLngInfoList(journeyId).get(0).getPath());
        // Their results are not checked; these queries only have to run without a missing-column
        // error.
        new JourneyDao(db).getTrackList();
        new VideoDao(db).getUnSavedVideoList();
        FuelConsumption fuel = new FuelConsumption();
        fuel.setUnitPrice(7.5f);
        new FuelConsumptionDao(db).addFuelConsumption(fuel);
        // A delta of 0 asks for an exact match, which holds because 7.5 is exactly representable
        // as a float.
        assertEquals(7.5f, new FuelConsumptionDao(db).getFuelConsumptionList().get(0).getUnitPrice(), 0);
    }
}

/*
 * Creates and upgrades the recorder's SQLite schema of journey, video, video location and fuel
 * tables. On first creation it also imports any .mp4 files already in the video folder. onCreate
 * builds the full current schema and then imports the existing videos. onUpgrade instead applies
 * cumulative steps keyed on the old version, so an existing database reaches the same schema. The
 * stored Context is used only to look up the video folder during the import.
 */
package com.ixrevo.carrecorder.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.dao.JourneyDao;
import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.entity.Journey;
import com.ixrevo.carrecorder.entity.Video;

import java.io.File;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "carrecorder.db";

    /**
     * Raising this number makes existing databases run onUpgrade, while new installs only run
     * onCreate, so createTables must always match the schema that the upgrade steps produce.
     */
    public static final int DATABASE_VERSION = 4;

    private Context context;

    private DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static DatabaseHelper newInstance(Context context) {
        // Each call builds a new helper, and no instance is shared.
        return new DatabaseHelper(context);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createTables(db);

        // The tables must exist before the import writes into them.
        importOldVideo(db);
    }

    public void importOldVideo(final SQLiteDatabase db) {
        String videoPath = CarRecorderUtil.getVideoPath(context);
        // import old video record to database
        File videoDir = new File(videoPath);
        File[] videoFiles = videoDir.listFiles();
        // listFiles returns null when the folder is missing or is not a directory, and then
        // nothing is imported.
        if (videoFiles != null) {
            // One transaction makes the journey and its videos appear together; an exception
            // anywhere inside skips setTransactionSuccessful, and endTransaction then rolls
            // everything back.
            db.beginTransaction();
            try {
                // create journey first.
                Journey journey = new Journey();
                // All imported files share one journey whose start and end are the import time. It
                // is created whenever the folder can be listed, even if the folder holds no .mp4
                // file.
                journey.setStartTime(DateUtil.format(new Date()));
                journey.setEndTime(journey.getStartTime());
                JourneyDao journeyDao = new JourneyDao(db);
                journeyDao.addJourney(journey);

                VideoDao videoDao = new VideoDao(db);
                for (int i = 0; i < videoFiles.length; i++) {
                    File f = videoFiles[i];
                    // create video record one by one.
                    if (f.getName().endsWith(".mp4")) {
                        Video v = new Video();
                        // The journey id is read after addJourney, so each video links to the
                        // journey row written above.
                        v.setJourneyId(journey.getJourneyId());
                        // The name drops the extension, so trip01.mp4 becomes trip01.
                        v.setName(f.getName().substring(0, f.getName().lastIndexOf(".")));
                        v.setPath(f.getAbsolutePath());
                        // orderNo is the index in the listFiles array, so skipped non-video files
                        // leave gaps: a.mp4, b.txt and c.mp4 get 0 and 2.
                        v.setOrderNo(i);
                        v.setStartTime(journey.getStartTime());
                        videoDao.addVideo(v);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private void createTables(final SQLiteDatabase db) {
        // create journey table
        db.execSQL("create table JOURNEY("
                + "journeyId text primary key,"
                + "startTime text,"
                + "endTime text"
                + ")");
        // create video table
        db.execSQL("create table VIDEO("
                + "videoId text primary key,"
                + "journeyId text,"
                + "name text, "
                + "path text,"
                + "orderNo integer,"
                + "isSave text,"
                + "startTime text"
                + ")");
        // The composite key allows one location row per journey and video pair.
        db.execSQL("create table VIDEO_LATLNG_INFO("
                + "journeyId text ,"
                + "videoId text,"
                + "latLngInfo text,"
                + "createTime text,"
                + "path text,"
                + "primary key (journeyId,videoId)"
                + ")");
        db.execSQL("create table FUEL_CONSUMPTION("
                + "fuelId text primary key,"
                + "refuelTime text,"
                + "mileage INTEGER,"
                + "unitPrice FLOAT,"
                + "litre FLOAT,"
                + "amount FLOAT,"
                + "mark text,"
                + "createTime text,"
                + "userId text"
                + ")");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        //downgrade, do nothing
        if (oldVersion > newVersion) {
            return;
        }
        // update from version1 to version2,create fuelconsumpsion table.
        if (oldVersion == 1) {
            // This table already includes unitPrice, so the version 2 alter must not run after
            // it; the later step from version 3 still runs.
            db.execSQL("create table FUEL_CONSUMPTION("
                    + "fuelId text primary key,"
                    + "refuelTime text,"
                    + "mileage INTEGER,"
                    + "unitPrice FLOAT,"
                    + "litre FLOAT,"
                    + "amount FLOAT,"
                    + "mark text,"
                    + "createTime text,"
                    + "userId text"
                    + ")"
            );
        }
        if (oldVersion == 2) {
            // update from version2 to version 3, add unitPrice column to table
            // fuel_consumption
            db.execSQL("alter table FUEL_CONSUMPTION add unitPrice FLOAT");
        }
        // Every database older than version 4 gets the path column. The update then fills it for
        // every existing row with DEFAULT_VIDEO_PATH, then journeyId, then the literal json,
        // joined with SQL ||.
        if (oldVersion <= 3) {
            db.execSQL("alter table VIDEO_LATLNG_INFO add path text");
            db.execSQL("update VIDEO_LATLNG_INFO set path = '" + Constants.DEFAULT_VIDEO_PATH + "' || journeyId || 'json'");
        }
    }
}

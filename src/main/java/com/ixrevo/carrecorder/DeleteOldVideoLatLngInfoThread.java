/*
 * Background job that caps the number of stored GPS track journeys at the user's limit. It drops
 * journeys that have no track, then deletes the first entries returned by getTrackList together
 * with the files of their location records. This work runs in one database transaction while it
 * holds Constants.lock.
 */
package com.ixrevo.carrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.ixrevo.carrecorder.dao.JourneyDao;
import com.ixrevo.carrecorder.dao.VideoLatLngInfoDao;
import com.ixrevo.carrecorder.entity.Journey;
import com.ixrevo.carrecorder.entity.VideoLatLngInfo;
import com.ixrevo.common.FeedbackUtil;

import java.io.File;
import java.util.List;

public class DeleteOldVideoLatLngInfoThread implements Runnable {

	private Context context;
	private SQLiteDatabase db;

	public DeleteOldVideoLatLngInfoThread(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}

	@Override
	public void run() {
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		int number_track = Integer.valueOf(share
				.getString(Constants.NUMBER_TRACK,
						Constants.DEFAULT_NUMBER_TRACK));

		try {
			// The same lock is used by DeleteOldVideoThread, so these two transactions on the
			// shared database never overlap.
			synchronized (Constants.lock) {
				// When the database is already closed, nothing is done.
				if (db.isOpen()) {
					db.beginTransaction();
					try {
						int delete_number;
						JourneyDao dao = new JourneyDao(db);
						VideoLatLngInfoDao videoLatLngInfoDao = new VideoLatLngInfoDao(db);
						// Journeys without a track are removed first, so they do not count toward
						// the limit.
						dao.deleteNoTrackJourney();
						List<Journey> journeyList = dao.getTrackList();
						int size = journeyList.size();
						// One extra is removed to leave room for the next journey: with a limit of
						// 30 and 30 tracks one is deleted, and with 35 tracks six are deleted.
						if (size >= number_track) {
							delete_number = size - number_track + 1;
						} else {
							delete_number = 0;
						}

						for (int i = 0; i < delete_number; i++) {
							Journey journey = journeyList.get(i);
							List<VideoLatLngInfo> videoLatLngInfoList = videoLatLngInfoDao.getVideoLatLngInfoList(journey.getJourneyId());
							for(VideoLatLngInfo info:videoLatLngInfoList) {
								// Files removed here stay deleted even if the transaction is later
								// rolled back.
								new File(info.getPath()).delete();
							}
							dao.deleteJourney(journey.getJourneyId());
						}
						// If this line is not reached, endTransaction rolls back every delete made
						// above.
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}

				}
			}
		} catch (Exception e) {
			// Any failure inside the block is sent as error feedback instead of being thrown out
			// of run.
			FeedbackUtil.sendErrorFeedback(context, e);
		}
	}

}

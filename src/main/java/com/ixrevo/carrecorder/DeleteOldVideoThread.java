/*
 * Background job that limits the number of unsaved recordings to the user's setting. While it
 * holds Constants.lock, it opens one transaction and removes the first entries of the unsaved
 * list, deleting each row, its thumbnail and its video file.
 */
package com.ixrevo.carrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.entity.Video;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.common.FeedbackUtil;

import java.io.File;
import java.util.List;

public class DeleteOldVideoThread implements Runnable {

	private Context context;
	private SQLiteDatabase db;

	public DeleteOldVideoThread(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
	}

	@Override
	public void run() {
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		int number_video = Integer.valueOf(share.getString(
				Constants.NUMBER_VIDEO, Constants.DEFAULT_NUMBER_VIDEO));
		try {
			// Shares this lock with DeleteOldVideoLatLngInfoThread so the two cleanups run one
			// after the other.
			synchronized (Constants.lock) {
				if (db.isOpen()) {
					db.beginTransaction();
					try {
						int delete_number;
						VideoDao dao = new VideoDao(db);
						// Only unsaved videos count toward the limit and can be removed.
						List<Video> videoList = dao.getUnSavedVideoList();
						int size = videoList.size();

						// Frees one slot for the recording about to start: with a limit of 30 and
						// 32 unsaved videos, three are deleted.
						if (size >= number_video) {
							delete_number = size - number_video + 1;
						} else {
							delete_number = 0;
						}
						for (int i = 0; i < delete_number; i++) {
							Video video = videoList.get(i);
							// 删除数据
							dao.deleteVideo(video);
							// 删除视频缩略图
							File f = CarRecorderUtil.getThumbnailFile(video);
							// Not every video has a thumbnail, so the file is deleted only when it
							// exists.
							if (f.exists()) {
								f.delete();
							}
							// 删除视频文件
							new File(video.getPath()).delete();
						}
						// Files deleted in the loop are not restored if the transaction is rolled
						// back.
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}

				}
			}
		} catch (Exception e) {
			FeedbackUtil.sendErrorFeedback(context, e);
		}
	}

}

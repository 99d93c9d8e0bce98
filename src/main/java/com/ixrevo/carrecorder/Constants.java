/*
 * Shared constants used across the recorder: preference keys and their defaults, database table
 * names, the default video folder, one lock object that the cleanup threads share, and two
 * parallel arrays that drive the main action menu.
 */
package com.ixrevo.carrecorder;

import android.os.Environment;

public interface Constants {
	public static final String PUBLISH_ID = "YOUR_PUBLISH_ID";

	public static final String APPID = "YOUR_APP_ID";

	public static final String FOCUS_MODE = "video_focus_mode";
	public static final String TABLE_VIDEO = "VIDEO";
	public static final String TABLE_VIDEO_LATLNG_INFO = "VIDEO_LATLNG_INFO";
	public static final String TABLE_JOURNEY = "JOURNEY";
	public static final String TABLE_FUEL_CONSUMPTION = "FUEL_CONSUMPTION";
	
	public static final String AUTO_STOP_TIME = "auto_stop_time";

	public static final String VIDEO_PATH = "video_path";
	public static final String VIDEO_THUMBNAIL_FORDER_NAME = "thumbnail";

	public static final String VIDEO_QUALITY = "video_quality";
	public static final String VIDEO_PIXEL = "video_pixel";
	public static final String MUINTES_CYCLE = "muintes_cycle";
	/**
	 * This default is an Integer, while the other numeric defaults below are strings.
	 */
	public static final Integer DEFAULT_MUINTES_CYCLE = 10;
	public static final String NUMBER_VIDEO = "number_video";
	public static final String NUMBER_TRACK = "number_track";
	public static final String ENABLE_MIC = "enable_mic";
	public static final String ENABLE_RECORDER_TRACK = "enable_recorder_track";
	public static final String CAMERA_ID = "camera_id";
	public static final String ENABLE_SCREEN_OFF = "enable_screen_off";
	public static final String ENABLE_AUTO_START = "enable_auto_start";
	public static final String ENABLE_AUTO_STOP = "enable_auto_stop";

	/**
	 * Computed once, when the interface is first initialized, from the external storage root; it
	 * ends with a slash.
	 */
	public static final String DEFAULT_VIDEO_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/carrecorder/video/";
	/**
	 * Kept as strings because the cleanup threads read them with getString and then parse them
	 * with Integer.valueOf.
	 */
	public static final String DEFAULT_NUMBER_VIDEO = "30";
	public static final String DEFAULT_NUMBER_TRACK = "30";

	/**
	 * Both DeleteOldVideoThread and DeleteOldVideoLatLngInfoThread hold this monitor for their
	 * whole transaction, so the two never prune at the same time.
	 */
	public static Object lock = new Object();
	public static String BannerPosID = "YOUR_BANNER_POS_ID";

	/**
	 * Parallel to MAIN_ACTION_NAMES: entry i here is the icon for label i there, so both need the
	 * same length and order.
	 */
	public static final int MAIN_ACTION_IMAGES[] = new int[] {
			R.drawable.record, R.drawable.video_list, R.drawable.show_track,
			R.drawable.fuel, R.drawable.feedback, R.drawable.setting };

	public static final int MAIN_ACTION_NAMES[] = new int[] {
			R.string.record_video, R.string.video_list, R.string.show_track,
			R.string.title_activity_fuel_consumption, R.string.feedback,
			R.string.settings };

}

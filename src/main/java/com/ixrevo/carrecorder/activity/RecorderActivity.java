/*
 * Runs a continuous, segmented video recorder with location tracking and motion-based auto stop.
 * onCreate locks a landscape orientation and posts handler message 1, so init runs on the main
 * thread after a short delay. init reads preferences, opens the camera, shows the preview in a
 * full-screen overlay window and starts storage, location and accelerometer monitoring. Recording
 * begins when the preview surface is created. Each segment ends at maxDuration, when the recorder
 * is restarted with a new MP4 file and a new Video row. The SQLiteDatabase is shared by the main
 * thread, the storage thread and the row-writing threads, always under Constants.lock, and closing
 * it ends the storage loop.
 */
package com.ixrevo.carrecorder.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mobstat.StatService;
import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.DeleteOldVideoLatLngInfoThread;
import com.ixrevo.carrecorder.DeleteOldVideoThread;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.JourneyDao;
import com.ixrevo.carrecorder.dao.VideoDao;
import com.ixrevo.carrecorder.dao.VideoLatLngInfoDao;
import com.ixrevo.carrecorder.entity.Journey;
import com.ixrevo.carrecorder.entity.LocationInfo;
import com.ixrevo.carrecorder.entity.Track;
import com.ixrevo.carrecorder.entity.Video;
import com.ixrevo.carrecorder.entity.VideoLatLngInfo;
import com.ixrevo.carrecorder.util.CameraManager;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.carrecorder.util.DatabaseHelper;
import com.ixrevo.carrecorder.util.DateUtil;
import com.ixrevo.common.CommonUtil;
import com.ixrevo.common.ExceptionHandler;
import com.ixrevo.common.FeedbackUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as both the location listener and the accelerometer listener, so those
 * callbacks run against the same fields the recorder lifecycle reads and writes.
 */
public class RecorderActivity extends Activity implements BDLocationListener,
		SensorEventListener {
	Chronometer chronometer;
	Button btnStop;
	Button btnWindow;
	RelativeLayout videoBtns;
	SQLiteDatabase db;
	VideoDao videoDao;
	JourneyDao journeyDao;
	VideoLatLngInfoDao videoLatLngInfoDao;
	SurfaceHolder mSurfaceHolder;
	SurfaceView mSurfaceview;
	TextView textViewStarting;
	ToggleButton toggleButtonSave;

	MediaRecorder mMediaRecorder;
	Camera camera;
	CamcorderProfile profile;
	String videoPixel;
	String videoQuality;
	String focusMode;
	/**
	 * Set true only after MediaRecorder.start succeeds and cleared first thing in stopRecorder;
	 * the storage thread also reads it to decide how many unsaved rows must remain.
	 */
	boolean isRecording = false;
	/**
	 * Segment sequence number within the journey: taken from the intent, stored on each Video row
	 * and advanced after every successful start.
	 */
	int orderNo = 0;
	/**
	 * Stays null until the first segment's insert thread creates a Journey; later segments and the
	 * end-time update reuse it.
	 */
	String journeyId;
	int videoPixelWidth = 320;
	int videoPixelHeight = 240;
	/**
	 * Bits per second passed to setVideoEncodingBitRate; chosen in init from the quality
	 * preference.
	 */
	int videoEncodingBitRate;
	/**
	 * Segment length in milliseconds; reaching it fires MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
	 * which starts the next segment.
	 */
	int maxDuration;
	/**
	 * Holds the display orientation returned by setCameraDisplayOrientation, reused as the
	 * recorder's orientation hint.
	 */
	int degrees;
	/**
	 * Display rotation read once in onCreate; it decides between landscape and reverse landscape
	 * for the activity, the overlay and the camera.
	 */
	int rotation;

	File newFile;
	/**
	 * Id of the current segment's row; null from stopRecorder until the insert thread commits, and
	 * location fixes are ignored while it is null.
	 */
	String videoId;

	/**
	 * Routes stop, init and restart requests onto the main thread from listeners and from the
	 * storage thread.
	 */
	static Handler mHandler;
	/**
	 * Time of the last Back press, used for the press-twice-to-stop check.
	 */
	Date lastBackTime;

	WindowManager wm;
	WindowManager.LayoutParams wmParams;
	RelativeLayout relLay;
	/**
	 * Used as both width and height of the minimized floating window.
	 */
	int floatWindowWidth;
	/**
	 * Status bar height, subtracted from raw touch Y so overlay positions are measured from below
	 * the status bar.
	 */
	static int TOOL_BAR_HIGH;

	/**
	 * x and y are the latest raw touch coordinates; startX and startY are the touch offset inside
	 * the view at ACTION_DOWN, so a drag keeps the grabbed point under the finger.
	 */
	float x, y;
	Date touchTime;
	float startX, startY;

	LocationClient mLocationClient = null;

	/**
	 * Coordinates of the last accepted fix, used to drop an identical repeated fix; both start at
	 * 0.0.
	 */
	double lastLatInfo;
	double lastLngInfo;

	boolean enableMic = true;
	boolean enableAutoStop = true;
	/**
	 * Read in minutes and converted in init to milliseconds, so the default 15 becomes 900,000.
	 */
	int autoStopTime = 15;
	boolean enableRecorderTrack = true;
	/**
	 * Segment length in minutes from preferences; non-positive values fall back to the default.
	 */
	Integer muintesCycle;
	boolean enableScreenOff = false;
	/**
	 * Set in onPause; while true the window button shrinks the overlay without bringing
	 * MainActivity forward.
	 */
	boolean isPause = false;

	SensorManager mSensorManager;
	Sensor mAccelerometer;
	/**
	 * Last accelerometer reading per axis and the time motion was last detected, compared against
	 * autoStopTime.
	 */
	float lastX;
	float lastY;
	float lastZ;
	long lastUpdateTime;

	/**
	 * Fixes for the current segment; null means the next accepted fix creates a new Track and a
	 * new JSON row.
	 */
	Track track = null;

	/**
	 * True when fixes have been added since the last write, so saveTrack only writes when there is
	 * something new.
	 */
	boolean saveTrackFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// With system auto-rotate off, full-sensor orientation is requested and the thread waits
		// 500 ms before the display rotation is read, so that rotation can follow how the device
		// is held.
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.e("E", e.getMessage(), e);
			}
		}

		// ROTATION_270 locks reverse landscape and any other rotation locks normal landscape; init
		// applies the same rule to the overlay.
		rotation = getWindowManager().getDefaultDisplay().getRotation();

		if (rotation == Surface.ROTATION_270) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.activity_recorder_start);

		mHandler = new MyHandler(this);

		// Message 1 runs init 100 ms later on the main thread, after onCreate has returned and the
		// start layout is set.
		Message msg = new Message();
		msg.what = 1;
		mHandler.sendMessageDelayed(msg, 100);
	}

	@SuppressLint("NewApi")
	public void init() {
		// The screen is kept on only when screen-off is disabled; onDestroy clears it under the
		// same condition.
		enableScreenOff = (Boolean) CommonUtil.getProperties(this,
				Constants.ENABLE_SCREEN_OFF, false);
		if (!enableScreenOff) {
			CommonUtil.keepScreenOn(this, true);
		}

		// One writable database is shared by the three DAOs, the storage thread, the row-writing
		// threads and the location callback; relaseResources closes it.
		db = DatabaseHelper.newInstance(this).getWritableDatabase();
		videoDao = new VideoDao(db);
		journeyDao = new JourneyDao(db);
		videoLatLngInfoDao = new VideoLatLngInfoDao(db);

		// The recording UI is inflated separately and added to the WindowManager as an overlay
		// rather than set as content, so it can shrink to a floating window over other activities
		// while recording continues.
		LayoutInflater inflater = LayoutInflater.from(this);
		relLay = (RelativeLayout) inflater.inflate(R.layout.activity_recorder,
				null, false);

		btnStop = (Button) relLay.findViewById(R.id.recorder_stop);
		btnWindow = (Button) relLay.findViewById(R.id.btn_window);
		toggleButtonSave = (ToggleButton) relLay
				.findViewById(R.id.toggleButton_save);
		videoBtns = (RelativeLayout) relLay.findViewById(R.id.video_btns);
		mSurfaceview = (SurfaceView) relLay.findViewById(R.id.video_view);
		chronometer = (Chronometer) relLay.findViewById(R.id.chronometer1);
		TOOL_BAR_HIGH = CommonUtil.getStatusBarHeight(this);

		wm = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		wmParams = new WindowManager.LayoutParams();
		// From Android O onward the overlay type must be TYPE_APPLICATION_OVERLAY; earlier
		// versions use TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			wmParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			wmParams.type = LayoutParams.TYPE_PHONE;
		}
		wmParams.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE keeps key focus off the overlay, so key events such as Back go to the
		// focused window beneath it.
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;

		wmParams.width = LayoutParams.MATCH_PARENT;
		wmParams.height = LayoutParams.MATCH_PARENT;

		// Top-left gravity makes wmParams.x and y plain offsets from the screen corner, which the
		// drag handler writes directly.
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 0;

		if (rotation == Surface.ROTATION_270) {
			wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else {
			wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

		LayoutParams params = new LayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		params.alpha = 255;
		relLay.setLayoutParams(params);

		wm.addView(relLay, wmParams);

		floatWindowWidth = getResources().getInteger(R.integer.floatWindowWidth);

		// When present, these extras continue numbering inside an existing journey; otherwise
		// orderNo starts at 0 and a journey is created with the first row.
		orderNo = getIntent().getIntExtra("orderNo", 0);
		journeyId = getIntent().getStringExtra("journeyId");

		int cameraId = getCameraId();
		// The QUALITY_HIGH profile supplies container, codecs, frame rate and audio settings in
		// startRecorder; only the video bit rate may be overridden here.
		profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);

		videoQuality = (String) CommonUtil.getProperties(this,
				Constants.VIDEO_QUALITY, "0");
		// Quality "0" or any unknown value uses the profile's bit rate, or 2,048,000 when there is
		// no profile; "1" is 3,000,000, "2" is 2 * 1024 * 1000 = 2,048,000 and "3" is 1,024,000
		// bits per second.
		if ("0".equals(videoQuality)) {
			if (profile != null) {
				videoEncodingBitRate = profile.videoBitRate;
			} else {
				videoEncodingBitRate = 2 * 1024 * 1000;
			}
		} else if ("1".equals(videoQuality)) {
			videoEncodingBitRate = 3000000;
		} else if ("2".equals(videoQuality)) {
			videoEncodingBitRate = 2 * 1024 * 1000;
		} else if ("3".equals(videoQuality)) {
			videoEncodingBitRate = 1 * 1024 * 1000;
		} else {
			if (profile != null) {
				videoEncodingBitRate = profile.videoBitRate;
			} else {
				videoEncodingBitRate = 2 * 1024 * 1000;
			}
		}

		enableMic = (Boolean) CommonUtil.getProperties(this,
				Constants.ENABLE_MIC, true);
		enableAutoStop = (Boolean) CommonUtil.getProperties(this,
				Constants.ENABLE_AUTO_STOP, true);
		autoStopTime = (Integer) CommonUtil.getProperties(this,
				Constants.AUTO_STOP_TIME, 15);
		autoStopTime = autoStopTime * 60 * 1000;
		enableRecorderTrack = (Boolean) CommonUtil.getProperties(this,
				Constants.ENABLE_RECORDER_TRACK, true);
		muintesCycle = (Integer) CommonUtil.getProperties(this,
				Constants.MUINTES_CYCLE,
				Constants.DEFAULT_MUINTES_CYCLE);
		// Example: a stored cycle of 5 gives maxDuration = 5 * 60 * 1000 = 300,000 ms; 0 or a
		// negative value uses the default cycle instead.
		if (muintesCycle <= 0) {
			muintesCycle = Constants.DEFAULT_MUINTES_CYCLE;
		}
		maxDuration = muintesCycle * 60 * 1000;

		// If the camera cannot be opened the activity finishes with a message and init stops here,
		// so no surface callback is registered and recording never starts.
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			finishAndReturnMessage(getResources().getString(
					R.string.unable_connect_camera));
			return;
		}

		// A stored value such as "1280x720" splits at the first 'x' into 1280 and 720; a missing
		// value or one without 'x' falls back to the largest preview size, which is then stored.
		videoPixel = CommonUtil.getProperties(this,
				Constants.VIDEO_PIXEL);
		if (videoPixel == null) {
			setBestVideoSize(camera);
		} else {
			if (videoPixel.indexOf("x") != -1) {
				videoPixelWidth = Integer.valueOf(videoPixel.substring(0,
						videoPixel.indexOf("x")));
				videoPixelHeight = Integer.valueOf(videoPixel.substring(videoPixel
						.indexOf("x") + 1));
			} else {
				setBestVideoSize(camera);
			}
		}

		Camera.Parameters parameters = camera.getParameters();
		parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
			int maxNumMeteringAreas = parameters.getMaxNumMeteringAreas();

			// The metering area is set only when the device reports support for both focus and
			// metering areas; the rectangle is in the camera's -1000..1000 coordinate space with
			// weight 800 out of 1000.
			if (maxNumFocusAreas != 0 && maxNumMeteringAreas != 0) {
				List<Camera.Area> areas = new ArrayList<Camera.Area>();
				Rect areaRect1 = new Rect();
				areaRect1.set(-400, 100, 500, 600);
				areas.add(new Camera.Area(areaRect1, 800));

				parameters.setMeteringAreas(areas);
			}
		}
		focusMode = CommonUtil.getProperties(this,
				Constants.FOCUS_MODE);
		List<String> focusModes = parameters.getSupportedFocusModes();
		// A stored focus mode is kept only if the camera supports it; otherwise the first
		// supported mode in this fallback order is chosen and saved for later launches.
		if (focusMode == null || !focusModes.contains(focusMode)) {
			if (focusModes
					.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
				focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
			} else if (focusModes.contains("no-infinity")) {
				focusMode = "no-infinity";
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
				focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
			} else if (focusModes.contains("normal")) {
				focusMode = "normal";
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			}
			CommonUtil.saveProperties(this,
					Constants.FOCUS_MODE, focusMode);
		}
		parameters.setFocusMode(focusMode);

		// The preview uses the same width and height that startRecorder later passes to
		// setVideoSize.
		parameters.setPreviewSize(videoPixelWidth, videoPixelHeight);
		camera.setParameters(parameters);

		degrees = setCameraDisplayOrientation(cameraId, camera);

		// The surface callback drives recording: creation stores the holder and calls
		// startRecorder, and destruction clears it. SURFACE_TYPE_PUSH_BUFFERS only matters on old
		// platform versions, where the camera preview requires it.
		SurfaceHolder holder = mSurfaceview.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) {
				holder.removeCallback(this);
				mSurfaceHolder = null;
			}

			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceHolder = holder;
				startRecorder();
			}

			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				mSurfaceHolder = holder;
			}
		});

		// The storage thread keeps polling until relaseResources closes the database.
		new Thread(new StorageUsageThread()).start();

		// Location tracking and the accelerometer are started only when enabled; relaseResources
		// checks the same flags before unregistering them.
		if (enableRecorderTrack) {
			recordLocationByBaidu();
		}

		if (enableAutoStop) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		setListener();

		// This view belongs to the start layout set in onCreate, not to the overlay; hiding it
		// removes the starting notice once init finishes.
		textViewStarting = (TextView) findViewById(R.id.textView_starting);
		textViewStarting.setVisibility(View.INVISIBLE);
	}

	private void setListener() {
		// Stop posts message 0, so exit runs through the handler on the main thread.
		btnStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btnStop.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.stop_focus));
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
			}
		});

		// Shrinks the overlay to a floatWindowWidth square, hides the buttons and lets the user
		// drag it, while recording continues underneath; MainActivity is brought forward unless
		// the activity has paused.
		btnWindow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isPause) {
					Intent intent = new Intent(RecorderActivity.this,
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}

				wmParams.width = floatWindowWidth;
				wmParams.height = floatWindowWidth;
				wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
				wm.updateViewLayout(relLay, wmParams);
				videoBtns.setVisibility(View.INVISIBLE);
				relLay.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						x = event.getRawX();
						// Example: a raw touch at (500, 300) with a 50-pixel status bar and an
						// ACTION_DOWN offset of (40, 30) moves the window to x = 460, y = 220.
						y = event.getRawY() - TOOL_BAR_HIGH;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							touchTime = new Date();
							startX = event.getX();
							startY = event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							wmParams.x = (int) (x - startX);
							wmParams.y = (int) (y - startY);
							wm.updateViewLayout(relLay, wmParams);
							break;
						case MotionEvent.ACTION_UP:
							// A release less than 200 ms after the press counts as a tap: it
							// restores the full-screen landscape overlay, shows the buttons and
							// removes this listener. A slower release just ends a drag.
							if (new Date().getTime() - touchTime.getTime() < 200) {
								relLay.setOnTouchListener(null);
								wmParams.width = LayoutParams.MATCH_PARENT;
								wmParams.height = LayoutParams.MATCH_PARENT;
								if (rotation == Surface.ROTATION_270) {
									wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
								} else {
									wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
								}
								wm.updateViewLayout(relLay, wmParams);
								videoBtns.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
						}
						// Every event is consumed so the floating window handles all of its own
						// touches.
						return true;
					}
				});
			}
		});

		toggleButtonSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle has already changed state when onClick runs, so a failed update sets
				// it back and reports the exception.
				if (toggleButtonSave.isChecked()) {
					try {
						saveVideo();
						CommonUtil.showToast(RecorderActivity.this,
								R.string.save_succeed, Toast.LENGTH_SHORT);
					} catch (Exception e) {
						toggleButtonSave.setChecked(false);
						CommonUtil.showToast(RecorderActivity.this,
								R.string.save_failed, Toast.LENGTH_SHORT);
						FeedbackUtil.sendErrorFeedback(RecorderActivity.this,
								e);
					}
				} else {
					try {
						cancelSaveVideo();
						CommonUtil.showToast(RecorderActivity.this,
								R.string.cancel_save_succeed, Toast.LENGTH_SHORT);
					} catch (Exception e) {
						toggleButtonSave.setChecked(true);
						CommonUtil.showToast(RecorderActivity.this,
								R.string.cancel_save_failed, Toast.LENGTH_SHORT);
						FeedbackUtil.sendErrorFeedback(RecorderActivity.this,
								e);
					}
				}
			}
		});
	}

	/**
	 * Every 10 seconds, checks free space in the video folder and, below 500 MB, deletes the first
	 * unsaved video with its row and thumbnail. If nothing can be deleted while recording, it asks
	 * the main thread to restart the recorder.
	 */
	public class StorageUsageThread implements Runnable {
		private boolean shouldRestartRecorder = false;

		@Override
		public void run() {
			File sdcardDir = new File(CarRecorderUtil
					.getVideoPath(RecorderActivity.this));
			long availSize;
			// The loop ends only once the database is closed; isOpen is checked again inside the
			// lock because the close in relaseResources runs under the same lock.
			while (db.isOpen()) {
				StatFs stat = new StatFs(sdcardDir.getPath());
				long blockSize = stat.getBlockSize();
				// Free space in MB is blocks times block size divided twice by 1024; for example
				// 100,000 blocks of 4096 bytes is 409,600,000 bytes, about 390 MB, which triggers
				// cleanup.
				availSize = stat.getAvailableBlocks() * blockSize / 1024 / 1024;

				if (availSize < 500) {
					synchronized (Constants.lock) {
						if (db.isOpen()) {
							List<Video> videoList = videoDao
									.getUnSavedVideoList();
							// While recording, at least two unsaved rows are required so one
							// unsaved row always remains; when idle, a single row is enough.
							if ((videoList != null && videoList.size() > 0 && !isRecording)
									|| (videoList.size() > 1 && isRecording)) {
								// 删除第一条未保留视频记录以及文件
								db.beginTransaction();
								try {
									// The row, thumbnail and video file are removed together, but
									// only the row deletion is covered by the transaction; file
									// deletions are not undone if it rolls back.
									Video video = videoList.get(0);
									videoDao.deleteVideo(video);
									File thumbnailFile = CarRecorderUtil
											.getThumbnailFile(video);
									if (thumbnailFile.exists()) {
										thumbnailFile.delete();
									}
									new File(video.getPath()).delete();
									db.setTransactionSuccessful();
								} finally {
									db.endTransaction();
								}
							} else {
								// 没有可删除的视频记录，重新开始录像
								shouldRestartRecorder = true;
							}
						}
					}
					// The restart goes through message 2 so stopRecorder and startRecorder run on
					// the main thread.
					if (shouldRestartRecorder && isRecording) {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
						shouldRestartRecorder = false;
					}
				}

				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Picks the preview size with the largest width times height, keeping the first on a tie; for
	 * example 1920x1080 (2,073,600) beats 1280x720 (921,600) and is stored as "1920x1080".
	 */
	private void setBestVideoSize(Camera camera) {
		Size size = null;
		List<Size> list = camera.getParameters().getSupportedPreviewSizes();
		if (list != null && !list.isEmpty()) {
			int maxSize = 0;
			for (Size item : list) {
				int multi = item.width * item.height;
				if (size == null || multi > maxSize) {
					size = item;
					maxSize = multi;
				}
			}
		}
		videoPixelWidth = size.width;
		videoPixelHeight = size.height;
		CommonUtil.saveProperties(this,
				Constants.VIDEO_PIXEL, videoPixelWidth + "x"
						+ videoPixelHeight);
	}

	/**
	 * 开始录像
	 */
	private void startRecorder() {
		try {

			// Called again while recording, from the max-duration listener or message 2, it first
			// finishes the current segment and then starts the next.
			if (isRecording) {
				stopRecorder();
			}

			// Both cleanup threads are launched once per segment start.
			new Thread(new DeleteOldVideoThread(this, db)).start();
			new Thread(new DeleteOldVideoLatLngInfoThread(this, db)).start();

			mMediaRecorder = new MediaRecorder();

			// Adds rotation metadata to the file so players show it in the same orientation as the
			// preview.
			mMediaRecorder.setOrientationHint(degrees);

			// The camera must be unlocked before the recorder can use it; relaseMediaRecorder
			// locks it again.
			camera.unlock();
			mMediaRecorder.setCamera(camera);
			// 这两项需要放在setOutputFormat之前
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// Audio source and audio encoder settings are applied only when the microphone is
			// enabled, keeping the recorder free of any audio track otherwise.
			if (enableMic) {
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			}

			// Set output file format
			mMediaRecorder.setOutputFormat(profile.fileFormat);

			if (enableMic) {
				mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
				mMediaRecorder.setAudioChannels(profile.audioChannels);
				mMediaRecorder.setAudioEncoder(profile.audioCodec);
				mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
			}

			// Set video encoding bit rate
			mMediaRecorder.setVideoEncoder(profile.videoCodec);
			mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
			// The bit rate and size come from init, while codec and frame rate come from the
			// profile; maxDuration arms the segment rollover.
			mMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
			mMediaRecorder.setVideoSize(videoPixelWidth, videoPixelHeight);
			mMediaRecorder.setMaxDuration(maxDuration);

			// Set video output file
			newFile = getNewFile();
			mMediaRecorder.setOutputFile(newFile.getAbsolutePath());

			// Uses the holder stored by the surface callback.
			mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

			mMediaRecorder.setOnErrorListener(new OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					// When the media server dies, the recorder is stopped and result code 100
					// returns orderNo and journeyId, so the caller can start a new session that
					// continues the same journey and numbering.
					if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
						stopRecorder();
						Intent intent = new Intent();
						intent.setClass(RecorderActivity.this,
								MainActivity.class);
						intent.putExtra("orderNo", orderNo);
						intent.putExtra("journeyId", journeyId);
						setResult(100, intent);// 表示录像还没结束
						finish();
					} else {
						// Any other error releases every resource and finishes with a generic
						// error message.
						relaseResources();
						finishAndReturnMessage(getResources().getString(
								R.string.unknow_error));
					}
				}
			});

			mMediaRecorder.setOnInfoListener(new OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// Hitting maxDuration calls startRecorder, which sees isRecording, closes this
					// file and opens the next segment.
					if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {
						startRecorder();
					}
				}
			});

			// A FileNotFoundException from prepare ends the activity with a file-permission
			// message; other exceptions are rethrown to the outer catch, which reports
			// start_failed.
			try {
				mMediaRecorder.prepare();
			} catch (Exception e) {
				relaseMediaRecorder();
				if (e instanceof FileNotFoundException) {
					finishAndReturnMessage(getString(R.string.file_permission_error));
					return;
				} else {
					throw e;
				}
			}

			// Start Recording
			mMediaRecorder.start();
			// The chronometer restarts from zero for each segment.
			isRecording = true;
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
			// The row is written off the main thread under Constants.lock; until it commits,
			// videoId is null, as stopRecorder left it.
			new Thread() {
				@Override
				public void run() {
					Date nowTime = new Date();
					synchronized (Constants.lock) {
						try {
							db.beginTransaction();
							// The first segment of a session creates the Journey with its start
							// time; later segments reuse the id.
							if (journeyId == null) {
								Journey journey = new Journey();
								journey.setStartTime(DateUtil
										.format(nowTime));
								journeyId = journeyDao.addJourney(journey);
							}
							Video video = new Video();
							video.setJourneyId(journeyId);
							// The row name is the file name without ".mp4", which is the
							// yyyyMMddHHmmss timestamp from getNewFile.
							video.setName(newFile.getName().substring(0,
									newFile.getName().lastIndexOf(".")));
							video.setOrderNo(orderNo);
							video.setPath(newFile.getAbsolutePath());
							video.setStartTime(DateUtil
									.format(nowTime));
							videoDao.addVideo(video);
							// Setting videoId lets onReceiveLocation start accepting fixes for
							// this segment.
							videoId = video.getVideoId();
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
				}
			}.start();

			// Advances the sequence number for the next segment.
			orderNo++;

			// Each new segment starts unsaved; setChecked does not fire the click listener, so no
			// database update happens here.
			if (toggleButtonSave.isChecked()) {
				toggleButtonSave.setChecked(false);
			}

		} catch (Exception e) {
			FeedbackUtil.sendErrorFeedback(this, e);
			finishAndReturnMessage(getResources().getString(
					R.string.start_failed));
		}
	}

	private void stopRecorder() {
		if (isRecording) {
			// Clearing the flag first makes a repeated call a no-op.
			isRecording = false;
			chronometer.stop();
			if (mMediaRecorder != null) {
				try {
					// Writes any pending fixes to the ending segment's JSON file while videoId
					// still names it.
					saveTrack();
					// Clearing the track and videoId makes the next segment's first fix, once its
					// row is written, start a new Track and a new JSON row keyed by its own videoId.
					track = null;
					videoId = null;

					try {
						// Listeners are removed before stop so the old recorder cannot call back
						// into startRecorder or the error handling during shutdown. If stop
						// throws, it is retried once after 100 ms, and a second failure falls to
						// the outer catch, which reports it and finishes.
						mMediaRecorder.setOnInfoListener(null);
						mMediaRecorder.setOnErrorListener(null);
						mMediaRecorder.stop();
					} catch (RuntimeException stopException) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						mMediaRecorder.stop();
					}

					// The journey end time is rewritten after every segment, so it always holds
					// the latest stop.
					if (journeyId != null) {
						synchronized (Constants.lock) {
							try {
								db.beginTransaction();
								journeyDao.updateJourneyEndTime(journeyId,
										DateUtil.format(new Date()));
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
						}
					}

				} catch (Exception e) {
					FeedbackUtil.sendErrorFeedback(this, e);
					this.finish();
				} finally {
					// The recorder is always released and the camera relocked, even if stopping
					// failed.
					relaseMediaRecorder();
				}
			}
		}
	}

	/**
	 * Rotation 270 maps to 270 degrees and every other rotation to 90. For a back camera with
	 * sensor orientation 90: (90 - 90 + 360) % 360 = 0, or 180 at rotation 270. For a front camera
	 * with orientation 270 at 90 degrees: (270 + 90) % 360 = 0, then mirrored to (360 - 0) % 360 =
	 * 0.
	 */
	public int setCameraDisplayOrientation(int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 90;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 90;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);

		return result;
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps pending messages from holding the activity in memory.
		 */
		WeakReference<RecorderActivity> weakReference;

		public MyHandler(RecorderActivity activity) {
			weakReference = new WeakReference<RecorderActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RecorderActivity activity = weakReference.get();
			// 0 exits, 1 runs init, and 2 stops then restarts the recorder.
			switch (msg.what) {
			case 0:
				activity.exit();
				break;
			case 1:
				activity.init();
				break;
			case 2:
				activity.stopRecorder();
				activity.startRecorder();
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Reads the stored camera id; a missing value or "-1" triggers a back-camera lookup whose
	 * result is stored for later launches. A stored value that is not numeric makes parseInt
	 * throw.
	 */
	public int getCameraId() {
		// 从配置中获取，以避免多次查找相机
		String cameraId = CommonUtil.getProperties(this,
				Constants.CAMERA_ID);
		if (cameraId == null || "-1".equals(cameraId)) {
			int backCameraId = CameraManager.getBackCameraId();
			CommonUtil.saveProperties(this, Constants.CAMERA_ID,
					Integer.toString(backCameraId));
			return backCameraId;
		}
		return Integer.parseInt(cameraId);
	}

	protected File getNewFile() {
		// Names have one-second resolution, so two files created in the same second get the same
		// path.
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
				.format(new Date());
		String fileName = CarRecorderUtil.getVideoPath(this) + time + ".mp4";
		File file = new File(fileName);

		// Creates the video folder on first use.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	@Override
	protected void onResume() {
		super.onResume();

		StatService.onResume(this);
	}

	@Override
	public void onBackPressed() {
		Date now = new Date();
		// A first press, or one more than 2500 ms after the last, only shows a hint and records
		// the time; a second press inside that window posts the exit message.
		if (lastBackTime == null
				|| now.getTime() - lastBackTime.getTime() > 2500) {
			CommonUtil.showToast(this, R.string.press_again_stop_recording,
					Toast.LENGTH_SHORT);
			lastBackTime = now;
		} else {
			btnStop.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.stop_focus));
			Message message = new Message();
			message.what = 0;
			mHandler.sendMessage(message);
		}
	}

	@Override
	protected void onPause() {
		isPause = true;
		
		// Each pause brings MainActivity to the front as a single-top launch while the overlay
		// keeps recording.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		super.onPause();

		StatService.onPause(this);
	}

	/**
	 * The recorder is released before the camera because relaseMediaRecorder relocks the camera.
	 * Each listener release swallows its own exception so later steps still run. The database is
	 * closed under the lock, which also ends the storage loop and makes the location callback
	 * return early.
	 */
	private void relaseResources() {
		relaseMediaRecorder();
		relaseCamera();
		try {
			if (enableRecorderTrack) {
				mLocationClient.unRegisterLocationListener(this);
				mLocationClient.stop();
			}
		} catch (Exception e) {

		}
		try {
			if (enableAutoStop) {
				mSensorManager.unregisterListener(this);
			}
		} catch (Exception e) {

		}
		try {
			synchronized (Constants.lock) {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Reset, release and relock each ignore their own failure; the field is nulled, so a second
	 * call does nothing.
	 */
	private void relaseMediaRecorder() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.reset();
			} catch (Exception e) {

			}
			try {
				mMediaRecorder.release();
			} catch (Exception e) {

			}
			mMediaRecorder = null;
			try {
				camera.lock();
			} catch (Exception e) {

			}
		}
	}

	private void relaseCamera() {
		if (camera != null) {
			try {
				camera.release();
			} catch (Exception e) {

			}
			camera = null;
		}
	}

	/**
	 * Requests a fix every 3000 ms with GPS on and GPS-first priority, cache disabled and
	 * coordinates in the "bd09ll" type, delivering fixes to onReceiveLocation.
	 */
	private void recordLocationByBaidu() {
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(this);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(3000);
		option.disableCache(true);
		option.setPriority(LocationClientOption.GpsFirst);
		option.setProdName(getResources().getString(R.string.app_name));
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	@Override
	protected void onDestroy() {
		// Clears the static flag on MainActivity, removes the overlay (ignoring errors if exit
		// already removed it) and then releases all resources.
		MainActivity.isRecording = false;

		if (!enableScreenOff) {
			CommonUtil.keepScreenOn(this, false);
		}

		if (relLay != null) {
			try {
				wm.removeView(relLay);
			} catch (Exception e) {

			}
		}

		relaseResources();

		super.onDestroy();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Fixes are ignored until the current segment's row has a videoId.
		if (null != location && videoId != null) {
			// Only these location types are kept; every other type is ignored.
			switch (location.getLocType()) {
			case BDLocation.TypeGpsLocation:
			case BDLocation.TypeNetWorkLocation:
			case BDLocation.TypeCacheLocation:
			case BDLocation.TypeOffLineLocation:
			case BDLocation.TypeOffLineLocationNetworkFail:
			case BDLocation.TypeOffLineLocationFail:
				break;
			default:
				return;
			}

			// Fixes with a reported accuracy radius above 300 m are discarded.
			if (location.hasRadius() && location.getRadius() > 300) {
				return;
			}

			double latInfo = location.getLatitude();
			double lngInfo = location.getLongitude();

			// A fix with exactly the same coordinates as the last accepted one is dropped.
			if (latInfo == lastLatInfo && lngInfo == lastLngInfo) {
				return;
			}

			LocationInfo locationInfo = new LocationInfo();
			locationInfo.setLa(location.getLatitude());
			locationInfo.setLo(location.getLongitude());
			locationInfo.setT(location.getTime());

			// The first accepted fix of a segment creates the Track and a row pointing at the
			// video folder plus videoId plus ".json", the same path saveTrack writes. If the
			// database is already closed, the method returns before the fix is added.
			if (track == null) {
				track = new Track();
				track.setStartTime(System.currentTimeMillis());
				synchronized (Constants.lock) {
					if (!db.isOpen()) {
						return;
					}
					try {
						db.beginTransaction();
						VideoLatLngInfo videoLatLngInfo = new VideoLatLngInfo();
						videoLatLngInfo.setJourneyId(journeyId);
						videoLatLngInfo.setVideoId(videoId);
						videoLatLngInfo.setCreateTime(DateUtil
								.format(new Date()));
						videoLatLngInfo.setPath(CarRecorderUtil
								.getVideoPath(this)
								+ videoId
								+ ".json");
						videoLatLngInfoDao.addVideoLatLngInfo(videoLatLngInfo);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}

			track.getLocationInfoList().add(locationInfo);

			lastLatInfo = latInfo;
			lastLngInfo = lngInfo;

			saveTrackFlag = true;

			// The whole track is written on every 10th fix, about every 30 seconds at the 3000 ms
			// interval; stopRecorder writes whatever remains.
			if (track.getLocationInfoList().size() % 10 == 0) {
				saveTrack();
			}
		}
	}

	/**
	 * Serializes the entire track with its end time and overwrites the segment's JSON file, since
	 * the writer does not append. Write errors are only printed, and the flag is already cleared.
	 */
	private void saveTrack() {
		if (saveTrackFlag) {
			saveTrackFlag = false;
			track.setEndTime(System.currentTimeMillis());
			String jsonStr = JSON.toJSONString(track);

			FileWriter fileWriter = null;
			try {
				File jsonFile = new File(CarRecorderUtil
						.getVideoPath(RecorderActivity.this)
						+ videoId
						+ ".json");
				if (!jsonFile.getParentFile().exists()) {
					jsonFile.getParentFile().mkdirs();
				}
				fileWriter = new FileWriter(jsonFile, false);
				fileWriter.write(jsonStr);
				fileWriter.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fileWriter != null) {
					try {
						fileWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void onReceivePoi(BDLocation poiLocation) {

	}

	/**
	 * Returns RESULT_CANCELED with the message in the "message" extra, then finishes.
	 */
	private void finishAndReturnMessage(String message) {
		Intent intent = new Intent();
		intent.setClass(RecorderActivity.this, MainActivity.class);
		intent.putExtra("message", message);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Updates only the current segment's row to save = true under the lock; exceptions propagate
	 * to the toggle listener, which reverts the toggle.
	 */
	private void saveVideo() {
		synchronized (Constants.lock) {
			Video video = new Video();
			video.setVideoId(videoId);
			video.setSave(true);
			db.beginTransaction();
			try {
				videoDao.updateVideo(video);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Same update as saveVideo with save = false.
	 */
	private void cancelSaveVideo() {
		synchronized (Constants.lock) {
			Video video = new Video();
			video.setVideoId(videoId);
			video.setSave(false);
			db.beginTransaction();
			try {
				videoDao.updateVideo(video);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();

		// Raw acceleration per axis; a change above 0.2 on any axis counts as motion and resets
		// the timer.
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float deltaX = Math.abs(x - lastX);
		float deltaY = Math.abs(y - lastY);
		float deltaZ = Math.abs(z - lastZ);

		lastX = x;
		lastY = y;
		lastZ = z;

		if (deltaX > 0.2 || deltaY > 0.2 || deltaZ > 0.2) {
			lastUpdateTime = currentUpdateTime;
		} else {
			// Example: with autoStopTime at 900,000 ms, 15 minutes without a change above the
			// threshold stops recording and closes the activity.
			if (currentUpdateTime - lastUpdateTime > autoStopTime) {
				btnStop.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.stop_focus));
				exit();
			}
		}
	}

	/**
	 * Stops recording, removes the overlay and finishes; onDestroy then releases the camera,
	 * listeners and database.
	 */
	private void exit() {
		stopRecorder();
		if (relLay != null) {
			try {
				wm.removeView(relLay);
			} catch (Exception e) {

			}
		}
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onConnectHotSpotMessage(String s, int i) {
		
	}
}

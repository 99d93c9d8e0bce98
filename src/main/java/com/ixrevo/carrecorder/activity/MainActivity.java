/*
 * Home screen of the recorder: a grid of actions opens recording, the video list, the track list,
 * fuel records, feedback or settings, each guarded by checkPermission. startRecorder checks the
 * floating-window permission (MIUI's own setting and, from Android M, the overlay permission),
 * then launches the recorder with request code 1 and sets the static isRecording flag. Each resume
 * fills in missing camera defaults and measures storage on a worker thread that reports back
 * through a weakly held handler. If auto start is enabled and nothing is recording, it also shows
 * a ten-second countdown that starts recording; onPause cancels that countdown.
 */
package com.ixrevo.carrecorder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.util.CameraManager;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.common.CommonUtil;
import com.ixrevo.common.ExceptionHandler;
import com.ixrevo.common.FeedbackUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private GridView mainActionGridView;
	
	private MyCountDownTimer myCountDownTimer;
	
	/**
	 * Static, so it outlives this instance. startRecorder sets it and refuses to launch again
	 * while it is true, and onBackPressed uses it to choose between going home and finishing.
	 */
	public static boolean isRecording = false;
	
	/**
	 * Total storage text, computed by the first space check and reused by later ones.
	 */
	public String totalCapacityStr;
	
	private MyHandler myHandler;
	
	/**
	 * Time of the previous back press, used for the double-press exit.
	 */
	Date lastBackTime;
	
	private TextView freeUsageTextView;
	
	BannerView bv;
	ViewGroup bannerContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.init(this);
		setContentView(R.layout.activity_main);
		mainActionGridView = (GridView)findViewById(R.id.main_action);
		freeUsageTextView = (TextView) findViewById(R.id.freeUsageTextView);
		mainActionGridView.setAdapter(new MainActionAdapter());
		
		mainActionGridView.setOnItemClickListener(this);
		
		myHandler = new MyHandler(this);
		
		initAdBanner();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	private void initAdBanner() {
		bannerContainer = (ViewGroup)this.findViewById(R.id.bannerContainer);
		this.bv = new BannerView(this, ADSize.BANNER, Constants.APPID, Constants.BannerPosID);
		bannerContainer.addView(bv);
		bv.loadAD();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(!checkPermission()) {
			return;
		}
		// The adapter's item id is the image resource at that position, so each branch matches a
		// grid cell by its image rather than by its index.
		if(Constants.MAIN_ACTION_IMAGES[0] == id) {
			startRecorder(0,null);
		}else if(Constants.MAIN_ACTION_IMAGES[1] == id) {
			startShowVideoList();
		}else if(Constants.MAIN_ACTION_IMAGES[2] == id){
			startTrackList();
		}else if(Constants.MAIN_ACTION_IMAGES[3] == id) {
			Intent intent = new Intent();
			intent.setClass(this, FuelConsumptionActivity.class);
			this.startActivity(intent);
		}else if(Constants.MAIN_ACTION_IMAGES[4] == id) {
			FeedbackUtil.showFeedback(this);
		}else if(Constants.MAIN_ACTION_IMAGES[5] == id) {
			startSettings();
		}
	}
	
	public void startRecorder(int orderNo,String journeyId) {
		if(isRecording) {
			return;
		}
		boolean hasPermission = true;
		// The MIUI check only records the missing permission and shows a dialog; execution goes on
		// to the overlay check. Recording is launched only if both checks pass.
		if(CarRecorderUtil.isMiui() && !CarRecorderUtil.checkMiuiPermission(MainActivity.this, "android:system_alert_window")) {
        	new AlertDialog.Builder(this)
    		.setTitle(R.string.prompt).setMessage(getResources().getString(R.string.noPermissionMessage, getResources().getString(R.string.floatWindow)))
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				openAppDetailActivity(MainActivity.this);
    			}
    		}).setCancelable(false).show();
    		hasPermission = false;
        }
		// From Android M the overlay permission is checked as well. The dialog's button opens the
		// system overlay settings for this package, and the method returns without recording.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this.getApplicationContext())) {
			new AlertDialog.Builder(MainActivity.this)
    		.setTitle(R.string.prompt).setMessage(getResources().getString(R.string.noPermissionMessage, getResources().getString(R.string.floatWindow)))
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
    			}
    		}).show();
			return;
		}
		if(hasPermission) {
			Intent intent = new Intent();
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("journeyId", journeyId);
			intent.setClass(MainActivity.this, RecorderActivity.class);
			// Request code 1 routes the recorder's result to the first case in onActivityResult.
			this.startActivityForResult(intent, 1);
			isRecording = true;
		}
	}
	
	public static void openAppDetailActivity(Context context) {
		// MIUI V5 goes straight to the system app-details page; other versions try the MIUI
		// permission editor.
		if("V5".equalsIgnoreCase(CarRecorderUtil.miuiVersion)) {
			Uri packageURI = Uri.parse("package:com.ixrevo.carrecorder");
	    	Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
	    	if(CarRecorderUtil.isIntentAvailable(context, intent)) {
	    		context.startActivity(intent);
	    	}
		}else {
			openMiuiPermissionActivity(context);
		}
    }
	
	public static void openMiuiPermissionActivity(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // On V6 the editor activity is named explicitly; otherwise only the action and the package
        // extra select it.
        if("V6".equalsIgnoreCase(CarRecorderUtil.miuiVersion)) {
        	intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        }
        intent.putExtra("extra_pkgname", context.getPackageName());
        // The editor is started for a result only when the context is an Activity. If no app
        // handles the intent, the system app-details page is opened instead, when one is
        // available.
        if (CarRecorderUtil.isIntentAvailable(context, intent)) {
        	if(context instanceof Activity) {
        		((Activity)context).startActivityForResult(intent, 2);
        	}
        } else {
            Log.e("MainActity", "Intent is not available!");
            Uri packageURI = Uri.parse("package:com.ixrevo.carrecorder");
	    	Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
	    	if(CarRecorderUtil.isIntentAvailable(context, intent2)) {
	    		context.startActivity(intent2);
	    	}
        }
    }
	
	public void startSettings() {
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);
		this.startActivityForResult(intent, 2);
	}
	
	public void startShowVideoList() {
		Intent intent = new Intent();
		intent.setClass(this, VideoListActivity.class);
		this.startActivityForResult(intent, 3);
	}
	
	public void startTrackList() {
		Intent intent = new Intent();
		intent.setClass(this, TrackListActivity.class);
		this.startActivityForResult(intent, 4);
	}
	
	public void startAbout() {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		this.startActivityForResult(intent, 5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// A cancelled recording may carry a message, which is shown in a dialog. Result
				// code 100 asks for recording to start again with the order number and journey id
				// that the recorder put in the result.
				switch(resultCode) {
					case RESULT_CANCELED:
						if(data != null) {
							CharSequence message = data.getCharSequenceExtra("message");
							if(message != null) {
								new AlertDialog.Builder(this)
								.setTitle(R.string.prompt).setMessage(message)
								.setPositiveButton(R.string.ok, null).show();
							}
						}
						break;
					case 100:
						int orderNo = data.getIntExtra("orderNo", 0);
						String journeyId = data.getStringExtra("journeyId");
						startRecorder(orderNo, journeyId);
						break;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		// A countdown left running would start the recorder in the background; onResume starts a
		// new one.
		if(myCountDownTimer != null) {
			myCountDownTimer.cancel();
			myCountDownTimer.getAlertDialog().dismiss();
		}
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!checkPermission()) {
			return;
		}
		String result = CommonUtil.getProperties(this, Constants.CAMERA_ID);
		// A missing or -1 camera id means no defaults are saved yet, so the back camera, its best
		// video size and the default video path are stored. If reading the video size fails, a
		// dialog is shown, but the camera id and the path are still saved.
		if(result == null || "-1".equals(result)) {
			int cameraId = CameraManager.getBackCameraId();//默认使用后置摄像头
			CommonUtil.saveProperties(this, Constants.CAMERA_ID, Integer.toString(cameraId));
			try {
				CommonUtil.saveProperties(this, Constants.VIDEO_PIXEL, CameraManager.getBestVideoSize(cameraId));
				
			}catch(Exception e) {
				new AlertDialog.Builder(MainActivity.this)
		    		.setTitle(R.string.prompt).setMessage(getResources().getString(R.string.unable_connect_camera))
		    		.setPositiveButton(R.string.ok, null).show();
			}
			CommonUtil.saveProperties(this, Constants.VIDEO_PATH, CarRecorderUtil.getDefalutVideoPath(this));
		}
		StatService.onResume(this);
		// Storage is measured off the main thread on every resume; the results come back through
		// myHandler.
		Thread thread = new Thread(new CheckSpaceRunnable());
		thread.start();
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.ENABLE_AUTO_START, false) && !isRecording) {
			// The countdown lasts 10000 ms with a 1000 ms tick, matching the 10 seconds shown in
			// the dialog. Cancel, or the back key, stops the timer, so onFinish never starts
			// recording.
			myCountDownTimer = new MyCountDownTimer(10000, 1000);
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.prompt).setMessage(getResources().getString(R.string.auto_start_message, 10))
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					myCountDownTimer.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					myCountDownTimer.cancel();
				}
			}).show();
			// The dialog is attached after it is shown, so onTick can rewrite its message and
			// onPause can dismiss it.
			myCountDownTimer.setAlertDialog(alertDialog);
			myCountDownTimer.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, this.getText(R.string.menu_about));
		menu.add(Menu.NONE, Menu.FIRST+1, Menu.FIRST + 1, this.getText(R.string.recommended));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == Menu.FIRST) {
			startAbout();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Date now = new Date();
		// Two presses within 2500 ms exit. For example, presses at 0 ms and 2000 ms exit, while
		// presses at 0 ms and 3000 ms only show the toast again and restart the window. While
		// recording, the app goes to the home screen instead of finishing.
		if(lastBackTime != null && now.getTime() - lastBackTime.getTime() <= 2500){//2.5s
			if(MainActivity.isRecording) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}else {
				finish();
			}
		}else {
			Toast.makeText(MainActivity.this, R.string.press_again_stop_exit, Toast.LENGTH_SHORT).show();
			lastBackTime = now;
		}
	}

	class MainActionAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// With a null image array the grid has no cells, so getItemId and getView are not
			// asked for any position. Names are read at the same index, so MAIN_ACTION_NAMES needs
			// an entry for every image.
			return Constants.MAIN_ACTION_IMAGES == null ? 0 : Constants.MAIN_ACTION_IMAGES.length;
		}

		@Override
		public Object getItem(int index) {
			return Constants.MAIN_ACTION_IMAGES != null ? Constants.MAIN_ACTION_IMAGES[index] : null;
		}

		@Override
		public long getItemId(int index) {
			return Constants.MAIN_ACTION_IMAGES[index];
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			if(view == null) {
				// A cell is inflated only when the grid does not pass back a recycled view.
				view = MainActivity.this.getLayoutInflater().inflate(R.layout.main_action_item, null);
			}
			ImageView actionItemImageView = (ImageView) view.findViewById(R.id.actionItemImageView);
			if(actionItemImageView != null) {
				actionItemImageView.setImageResource(Constants.MAIN_ACTION_IMAGES[index]);
			}
			TextView actionItemName = (TextView) view.findViewById(R.id.actionItemName);
			if(actionItemName != null) {
				actionItemName.setText(Constants.MAIN_ACTION_NAMES[index]);
			}
			return view;
		}
	}
	
	class MyCountDownTimer extends CountDownTimer {
		
		private AlertDialog alertDialog;

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if(alertDialog != null) {
				alertDialog.dismiss();
			}
			// When time runs out, recording starts with order 0 and no journey id, the same as
			// tapping the record action.
			startRecorder(0,null);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if(alertDialog != null) {
				// Integer division shows whole seconds left; for example, 7400 ms remaining
				// displays 7.
				alertDialog.setMessage(getResources().getString(R.string.auto_start_message, millisUntilFinished / 1000));
			}
		}

		public AlertDialog getAlertDialog() {
			return alertDialog;
		}

		public MyCountDownTimer setAlertDialog(AlertDialog alertDialog) {
			this.alertDialog = alertDialog;
			return this;
		}
	}
	
	class CheckSpaceRunnable implements Runnable {

		@Override
		public void run() {
			// If the video directory cannot be created, a what=0 message reports the path and the
			// check stops there.
			File videoPath = new File(CarRecorderUtil.getVideoPath(MainActivity.this));
			if(!videoPath.exists()) {
				if(!videoPath.mkdirs()){
					Bundle bundle = new Bundle();
					bundle.putString("message", MainActivity.this.getResources().getString(R.string.video_path_error_message, videoPath));
					Message msg = myHandler.obtainMessage();
				    msg.what = 0;
				    msg.setData(bundle);
				    myHandler.sendMessage(msg);
					return;
				}
			}
			StatFs statFs = new StatFs(videoPath.getAbsolutePath());
			long available = statFs.getAvailableBlocks();
			long blockSize = statFs.getBlockSize();
			// Free space in MB is available blocks times block size, divided by 1024 twice. At 400
			// MB or less a what=0 warning is posted, and the usage line is still reported
			// afterwards.
			long freeSize = (available * blockSize)/1024/1024;
			if(freeSize <= 400) {
				Bundle bundle = new Bundle();
				bundle.putString("message", MainActivity.this.getResources().getString(R.string.space_insufficient_message));
				Message msg = myHandler.obtainMessage();
			    msg.what = 0;
			    msg.setData(bundle);
			    myHandler.sendMessage(msg);
			}
			if(totalCapacityStr == null){
				long blockCount = statFs.getBlockCount();
				long totalSize = (blockSize * blockCount)/1024/1024;
				if(totalSize <= 1000) {
					totalCapacityStr = String.valueOf(totalSize)+"MB";
				}else {
					// Above 1000 MB the size is shown in GB with at most two decimals, removing
					// trailing zeros and then a bare point. For example, 2560 MB gives 2.50, then
					// 2.5GB; 2048 MB gives 2.00, then 2., then 2GB. Exactly 1000 MB stays 1000MB.
					totalCapacityStr = String.format(Locale.US, "%.2f", (float)totalSize/1024);
					totalCapacityStr = totalCapacityStr.replaceAll("0+?$", "");//去掉多余的0
				    totalCapacityStr = totalCapacityStr.replaceAll("[.]$", "");//如最后一位是.则去掉
					totalCapacityStr += "GB";
				}
			}
			String freeCapacityStr = null;
			if(freeSize <= 1000) {
				freeCapacityStr = String.valueOf(freeSize)+"MB";
			}else {
				freeCapacityStr = String.format(Locale.US, "%.2f", (float)freeSize/1024);
				freeCapacityStr = freeCapacityStr.replaceAll("0+?$", "");//去掉多余的0
				freeCapacityStr = freeCapacityStr.replaceAll("[.]$", "");//如最后一位是.则去掉
				freeCapacityStr += "GB";
			}
			String freeUsage = getResources().getString(R.string.free_usage,totalCapacityStr, freeCapacityStr);
			Bundle bundle = new Bundle();
			bundle.putString("freeUsage", freeUsage);
			Message msg = myHandler.obtainMessage();
		    msg.what = 1;
		    msg.setData(bundle);
		    // what=1 carries the formatted usage line for the free-usage text view.
		    myHandler.sendMessage(msg);
		}
		
	}
	
	static class MyHandler extends Handler {
		
		/**
		 * Held weakly, so pending messages do not keep a destroyed activity alive.
		 */
		WeakReference<MainActivity> weakReference;
		
		public MyHandler(){}
		
		public MyHandler(MainActivity mainActivity) {
			weakReference = new WeakReference<MainActivity>(mainActivity);
		}
		
		@Override
		public void handleMessage(Message message) {
			MainActivity mainActivity = weakReference.get();
			// The activity may be gone or finishing by the time the space check reports.
			if(mainActivity == null || mainActivity.isFinishing()) {
				return;
			}
			// what 0 shows its message in a dialog; what 1 sets the free-usage text.
			switch(message.what){
				case 0:
					String dialogMessage = message.getData().getString("message");
					new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.prompt).setMessage(dialogMessage)
					.setPositiveButton(R.string.ok, null).show();
					break;
				case 1:
					String freeUsage = message.getData().getString("freeUsage");
					mainActivity.freeUsageTextView.setText(freeUsage);
					break;
			}
			super.handleMessage(message);
		}
	}
	
}

/*
 * Lists recorded refuelings from the database and lets the user open one for editing, add a new
 * one, or delete one from a long-press menu. onResume opens a writable database, builds the DAO on
 * it and loads the list. onPause closes the database and clears the field, so database work is
 * only valid between those two calls. The long-press handler stores the row's fuel id in
 * currentFuelId, and the delete handler reads it afterwards.
 */
package com.ixrevo.carrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.dao.FuelConsumptionDao;
import com.ixrevo.carrecorder.entity.FuelConsumption;
import com.ixrevo.carrecorder.util.DatabaseHelper;
import com.ixrevo.common.FeedbackUtil;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;

public class FuelConsumptionActivity extends Activity {

	private static final int MENU_DELETE = Menu.FIRST;
	
	ListView listView;
	Button addButton;
	
	/**
	 * Id of the row last long-pressed; onCreateContextMenu sets it and the delete item reads it.
	 */
	String currentFuelId;
	SQLiteDatabase db;
	Cursor cursor;
	FuelConsumptionDao fuelConsumptionDao;
	
	BannerView bv;
	ViewGroup bannerContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feul_consumption);
		
		listView = (ListView)findViewById(R.id.listView1);
		this.registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Values come from the row's displayed text rather than from the cursor, so the
				// editor receives exactly the strings the item layout shows.
				String fuelId = ((TextView)view.findViewById(R.id.fuelId)).getText().toString();
				String refuelTime = ((TextView)view.findViewById(R.id.refuelTime)).getText().toString();
				String mileage = ((TextView)view.findViewById(R.id.mileage)).getText().toString();
				String unitPrice = ((TextView)view.findViewById(R.id.unitPrice)).getText().toString();
				String litre = ((TextView)view.findViewById(R.id.litre)).getText().toString();
				String amount = ((TextView)view.findViewById(R.id.amount)).getText().toString();
				String mark = ((TextView)view.findViewById(R.id.mark)).getText().toString();
				
				Intent intent = new Intent();
				intent.putExtra("fuelId", fuelId);
				intent.putExtra("refuelTime", refuelTime);
				intent.putExtra("mileage", mileage);
				intent.putExtra("unitPrice", unitPrice);
				intent.putExtra("litre", litre);
				intent.putExtra("amount", amount);
				intent.putExtra("mark", mark);
				
				intent.setClass(FuelConsumptionActivity.this, AddFuelConsumptionActivity.class);
				// With no-history the editor leaves no back-stack entry once the user moves away
				// from it. Coming back here goes through onResume, which reloads the list.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				
			}
		});
		
		addButton = (Button) this.findViewById(R.id.button_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FuelConsumptionActivity.this, AddFuelConsumptionActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		});
		initAdBanner();
	}
	
	private void initAdBanner() {
		bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
		this.bv = new BannerView(this, ADSize.BANNER, Constants.APPID, Constants.BannerPosID);
		bannerContainer.addView(bv);
		bv.loadAD();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		TextView fuelIdText;
		// If the menu info is not an adapter context menu info, the error is reported and no
		// delete item is added.
		try {
			// v is the ListView itself; the long-pressed row is the menu info's targetView.
			fuelIdText = (TextView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.findViewById(R.id.fuelId);
			currentFuelId = fuelIdText.getText().toString();
		} catch (ClassCastException e) {
			FeedbackUtil.sendErrorFeedback(this, e);
			return;
		}
		
		menu.add(Menu.NONE, MENU_DELETE, Menu.FIRST, R.string.delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE:
			FuelConsumption fuelConsumption = new FuelConsumption();
			fuelConsumption.setFuelId(currentFuelId);
			// Constants.lock keeps this delete from overlapping onPause's close of the same
			// database. endTransaction in finally commits only when setTransactionSuccessful was
			// reached, so a failing delete rolls back and shows the failure toast.
			synchronized(Constants.lock) {
				try{
					db.beginTransaction();
					fuelConsumptionDao.deleteFuelConsumption(fuelConsumption);
					db.setTransactionSuccessful();
					Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
				}catch(Exception e) {
					Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
				}finally {
					db.endTransaction();
				}
			}
			// The list is reloaded whether or not the delete succeeded.
			loadFuelConsumptionList();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
        // Closing under the same lock keeps a delete in progress from losing its database. Nulling
        // db leaves the fresh instance from onResume as the only one in use.
        synchronized (Constants.lock) {
	        if(db != null && db.isOpen()) {
	        	db.close();
	        	db = null;
	        }
        }
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		if(cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		DatabaseHelper dbHelper = DatabaseHelper.newInstance(this);
		db = dbHelper.getWritableDatabase();
		fuelConsumptionDao = new FuelConsumptionDao(db);
		loadFuelConsumptionList();
	}
	
	public void loadFuelConsumptionList() {
		// The list's previous cursor is closed before a new one replaces it; onDestroy closes the
		// last one.
		if(cursor != null) {
			cursor.close();
		}
		cursor = fuelConsumptionDao.getFuelConsumptionListCursor();
		// Before Honeycomb the activity also manages the cursor's lifecycle.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.startManagingCursor(cursor);
		}
		
		// Columns and view ids pair by position, so both arrays must keep the same order and
		// length. Every listed name, including mileage1, avg_fuel_consumption1 and avg_cost, must
		// be a column of the DAO's query, and SimpleCursorAdapter also needs an _id column in the
		// cursor.
		SimpleCursorAdapter simpleCursorAdapter = 
				new SimpleCursorAdapter(this, R.layout.fuel_consumption_item, cursor,
						new String[]{"fuelId", "mileage",
						"unitPrice", "mark",
						"refuelTime", "litre", 
						"amount","mileage1", "avg_fuel_consumption1", "avg_cost"}, 
				new int[]{R.id.fuelId, R.id.mileage, R.id.unitPrice, R.id.mark,
						R.id.refuelTime, R.id.litre, R.id.amount, R.id.mileage1, R.id.avg_fuel_consumption1, R.id.avg_cost});
		
		
		listView.setAdapter(simpleCursorAdapter);
	}
	
}

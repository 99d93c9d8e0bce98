/*
 * Dialog for browsing folders and picking a writable one. It opens at the external storage root,
 * or at "/" when storage is not mounted. Row 0 of the list always goes up one level and the other
 * rows open subfolders. Each move calls getDirList, which refills the list shown on screen and
 * also updates currentDir and dirs. OK stores currentDir in chooseDir only when that folder is
 * writable, and Cancel sets chooseDir to null.
 */
package com.ixrevo.carrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DirChooserDialog extends Dialog {

	/**
	 * The adapter wraps this same list, so it is cleared and refilled in place and never replaced.
	 */
	private List<String> dirList = new ArrayList<String>();
	private ListView listView;
	private ArrayAdapter<String> arrayAdapter;
	private File currentDir;
	private Button button_ok;
	private Button button_cancel;
	private Context context;
	private File chooseDir;
	/**
	 * Folders from the last listing. Row n of the list maps to dirs[n-1] because row 0 is the
	 * parent entry.
	 */
	private File dirs[];

	public DirChooserDialog(Context context) {
		super(context);
		this.context = context;
	}

	public File getChooseDir() {
		return chooseDir;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_chooser);
		listView = (ListView) findViewById(R.id.list_dir);
		String sdPath = getSDPath();
		if (sdPath == null) {
			sdPath = "/";
		}

		dirList.addAll(getDirList(sdPath));
		arrayAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, dirList);

		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				File innerDir = null;
				// At the filesystem root getParentFile returns null, so the click is ignored.
				if (position == 0) {
					innerDir = currentDir.getParentFile();
					if (innerDir == null) {
						return;
					}
					dirList.clear();
					dirList.addAll(getDirList(innerDir.getAbsolutePath()));					
				} else {
					// For example, tapping row 3 opens dirs[2].
					innerDir = dirs[position - 1];
					dirList.clear();
					dirList.addAll(getDirList(innerDir.getAbsolutePath()));
				}
				// Needed because dirList was changed in place behind the adapter.
				arrayAdapter.notifyDataSetChanged();
			}
		});

		button_ok = (Button) findViewById(R.id.dialog_ok);
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a folder that cannot be written, a notice is shown and the chooser stays
				// open with chooseDir unchanged.
				if (!currentDir.canWrite()) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.prompt)
							.setMessage(R.string.directory_can_not_write)
							.setCancelable(true)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
					return;
				}
				chooseDir = currentDir;
				dismiss();
			}
		});

		button_cancel = (Button) findViewById(R.id.dialog_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared so a caller that reads getChooseDir after a cancel gets null.
				chooseDir = null;
				cancel();
			}
		});
	}

	/**
	 * Besides returning the labels, this replaces the dirs and currentDir fields. It lists only
	 * folders that are not hidden and are not named LOST.DIR in any letter case, and puts the
	 * parent-directory label first.
	 */
	public List<String> getDirList(String dir) {
		File f = new File(dir);
		dirs = f.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				return file.isDirectory() && !file.isHidden()
						&& !"LOST.DIR".equalsIgnoreCase(file.getName());
			}
		});
		List<String> dirList = new ArrayList<String>();
		dirList.add(getContext().getResources().getString(
				R.string.parent_directory));
		// listFiles returns null when the path cannot be listed; then only the parent row is
		// returned.
		if (dirs!=null&&dirs.length > 0) {
			for (int i = 0; i < dirs.length; i++) {
				dirList.add(dirs[i].getName());
			}
		}
		// Set even when the listing failed, so OK and the parent row act on this folder.
		currentDir = new File(dir);
		return dirList;
	}

	/**
	 * Returns null unless external storage is mounted.
	 */
	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		if (sdDir == null) {
			return null;
		}
		return sdDir.toString();
	}
}

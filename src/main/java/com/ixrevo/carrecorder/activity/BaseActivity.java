/*
 * Base activity that gates features on five runtime permissions: camera, microphone, external
 * storage writes, fine location and phone state. checkPermission returns true only when all five
 * are granted and, on MIUI, no permission is both denied by MIUI's app-ops and showing a
 * rationale. Otherwise it either asks the system for all five or shows a dialog naming what is
 * missing, with a button to the app's settings page, and returns false. onRequestPermissionsResult
 * stores the permissions refused for good, which the next checkPermission call adds to the dialog.
 * The cursor overrides hand cursors to the framework only before Honeycomb.
 */
package com.ixrevo.carrecorder.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.util.CarRecorderUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
    /** Names of the permissions that the last request found refused with "don't ask again". */
    private final List<String> refusedPermissions = new ArrayList<>();

    /**
     * From Honeycomb on, the call is dropped, so the activity does not manage the cursor and the
     * caller has to close it itself.
     */
    @Override
    public void startManagingCursor(Cursor c) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
            super.startManagingCursor(c);
    }

    /**
     * Mirrors startManagingCursor, so the same cursors are stopped on the same API levels.
     */
    @Override
    public void stopManagingCursor(Cursor c) {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
        super.stopManagingCursor(c);
    }

    /**
     * A false return does not wait for the user: the request's answer arrives later in
     * onRequestPermissionsResult, and the caller has to call this again to learn the outcome.
     */
    public boolean checkPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Collects display names, not permission strings, for the dialog text.
            List<String> missingPermissions = new ArrayList<>();
            // The rationale flag is true only for a permission the user denied earlier without
            // choosing not to be asked again. Such permissions are named in the dialog. Fine
            // location has no rationale check, so it is named only once refused for good.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                missingPermissions.add(getResources().getString(R.string.camera));
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                missingPermissions.add(getResources().getString(R.string.mike));
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                missingPermissions.add(getResources().getString(R.string.writeExternalStorage));
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
                missingPermissions.add(getResources().getString(R.string.readPhoneState));
            // A permission refused with "don't ask again" has no rationale either, but asking
            // again cannot grant it, so it is named too.
            missingPermissions.addAll(refusedPermissions);
            // With nothing to name, as on a first call, all five are requested together under code
            // 10000, including any that are already granted.
            if(missingPermissions.isEmpty()){
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                        10000);
            }else{
                // Names are joined with the ideographic comma U+3001, so two names A and B read
                // "A、B".
                String missingPermissionStr = TextUtils.join("\u3001", missingPermissions);
                // The dialog does not request again; its OK button opens this app's details page
                // in system settings, where the user can grant the named permissions.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.prompt)
                        .setMessage(getResources().getString(R.string.noPermissionMessage, missingPermissionStr))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .show();
            }
            return false;
        } else {
            // MIUI may deny permissions through its own app-ops even when granted
            if(CarRecorderUtil.isMiui()) {
                // Here a permission counts only when MIUI's app-op check fails and the rationale
                // flag is also true; location is not checked, and an empty list lets the method
                // return true.
                List<String> missingPermissions = new ArrayList<>();
                if (!CarRecorderUtil.checkMiuiPermission(this, "android:camera")
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                    missingPermissions.add(getResources().getString(R.string.camera));
                if (!CarRecorderUtil.checkMiuiPermission(this, "android:record_audio")
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                    missingPermissions.add(getResources().getString(R.string.mike));
                if (!CarRecorderUtil.checkMiuiPermission(this, "android:write_external_storage")
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    missingPermissions.add(getResources().getString(R.string.writeExternalStorage));
                if (!CarRecorderUtil.checkMiuiPermission(this, "android:read_phone_state")
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
                    missingPermissions.add(getResources().getString(R.string.readPhoneState));
                if (!missingPermissions.isEmpty()) {
                    String missingPermissionStr = TextUtils.join("\u3001", missingPermissions);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.prompt)
                            .setMessage(getResources().getString(R.string.noPermissionMessage, missingPermissionStr))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .show();
                    return false;
                }
            }
            // Reached when all five are granted and, on MIUI, nothing was named.
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission refused with "don't ask again" comes back denied at once, still without a
        // rationale. The names follow the order in which checkPermission requests them.
        int[] names = {R.string.camera, R.string.mike, R.string.writeExternalStorage, R.string.location, R.string.readPhoneState};
        // The list is cleared on every result, so it holds only the refusals from the latest
        // request. For example, if only the camera was refused with "don't ask again", the list
        // becomes the camera name, and the next checkPermission shows the dialog naming the camera
        // instead of requesting again.
        refusedPermissions.clear();
        for (int i = 0; i < permissions.length; i++) {
            // A denial without a rationale marks a refusal for good; a plain denial keeps its
            // rationale and is left to the rationale checks in checkPermission.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                refusedPermissions.add(getResources().getString(names[i]));
        }
    }
}

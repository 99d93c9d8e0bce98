/*
 * Builds the settings screen from the general preference XML, then fills several list choices at
 * runtime from the device: camera ids from the camera count and facing, sizes and focus modes from
 * the parameters of the camera id currently stored, and one video folder per external storage
 * root. Each camera probe releases the camera through CameraManager in a finally block. One shared
 * static listener is attached to the preferences; it accepts or rejects each new value,
 * range-checks the numeric counts, refreshes summaries and flags a changed video folder. Page
 * statistics go to StatService on resume and pause.
 */
package com.ixrevo.carrecorder.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.ixrevo.carrecorder.Constants;
import com.ixrevo.carrecorder.R;
import com.ixrevo.carrecorder.util.CameraManager;
import com.ixrevo.carrecorder.util.CarRecorderUtil;
import com.ixrevo.common.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements
        Constants {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupSimplePreferencesScreen();
    }

    private void setupSimplePreferencesScreen() {

        // Must come first: the three add calls and every findPreference below look up preferences
        // this XML declares.
        addPreferencesFromResource(R.xml.pref_general);
        // 添加摄像头列表
        addCameraList();
        // 添加视频尺寸列表
        addVideoSizeList();
        // 添加对焦模式列表
        addFocusModeList();
        // 为控件设置事件监听器
        bindPreferenceSummaryToValue(findPreference(CAMERA_ID));
        bindPreferenceSummaryToValue(findPreference(VIDEO_PIXEL));
        bindPreferenceSummaryToValue(findPreference(FOCUS_MODE));
        bindPreferenceSummaryToValue(findPreference(VIDEO_QUALITY));
        bindPreferenceSummaryToValue(findPreference(MUINTES_CYCLE));
        bindPreferenceSummaryToValue(findPreference(NUMBER_VIDEO));
        bindPreferenceSummaryToValue(findPreference(AUTO_STOP_TIME));
        bindPreferenceSummaryToValue(findPreference(NUMBER_TRACK));
        // 动态获取sd卡目录，如果存在外置sd卡，则可以选择保存视频的路径
        ListPreference videoPathList = (ListPreference) findPreference(VIDEO_PATH);
        // One entry per external storage root, with the app's video subfolder appended, so a root
        // of /mnt/ext becomes /mnt/ext/Android/data/com.ixrevo.carrecorder/video.
        String[] extSDcardPath = CarRecorderUtil.getExtSDCardPath(this);
        List<String> videoPathArray = new ArrayList<String>(
                extSDcardPath.length);
        for (String path : extSDcardPath) {
            videoPathArray.add(path
                    + "/Android/data/com.ixrevo.carrecorder/video");
        }
        // The list has exactly extSDcardPath.length items, so toArray fills and returns that same
        // array, overwriting the bare roots with the full folders; entries and values are then
        // identical strings.
        String[] videoPaths = videoPathArray.toArray(extSDcardPath);
        videoPathList.setEntries(videoPaths);
        videoPathList.setEntryValues(videoPaths);
        bindPreferenceSummaryToValue(videoPathList);

    }

    /**
     * 创建并添加摄像头列表
     */
    private void addCameraList() {
        // If anything here throws, the XML's own entries for CAMERA_ID stay in place; the finally
        // block releases the camera in every path.
        try {
            int cameraCount = Camera.getNumberOfCameras();
            CharSequence[] cameraList = new CharSequence[cameraCount];
            CharSequence[] cameraIdList = new CharSequence[cameraCount];
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // The label is the camera title, the 1-based index and the facing in brackets,
                    // while the stored value is the 0-based id: a back camera at 0 and a front one
                    // at 1 give labels title1(back) and title2(front) with values "0" and "1".
                    cameraList[i] = getResources().getString(R.string.pref_title_camera) +(i+1)+
                            "(" + getResources().getString(R.string.back) + ")";
                } else {
                    cameraList[i] = getResources().getString(R.string.pref_title_camera) +(i+1)+
                            "(" + getResources().getString(R.string.front) + ")";
                }
                cameraIdList[i] = Integer.toString(i);
            }
            ListPreference cameraIdListPreference = (ListPreference) findPreference(CAMERA_ID);
            cameraIdListPreference.setEntries(cameraList);
            cameraIdListPreference.setEntryValues(cameraIdList);
        } catch (Exception e) {
            // 不添加摄像头列表
        } finally {
            CameraManager.releaseCamera();
        }
    }

    /**
     * 创建并添加视频尺寸列表
     */
    private void addVideoSizeList() {
        List<Camera.Size> supportedVideoSizesList = null;
        // The id comes from the saved CAMERA_ID value when the screen is built; choosing another
        // camera on this screen doesn't rebuild this list.
        int cameraId = Integer.valueOf(CommonUtil.getProperties(this,
                CAMERA_ID));
        try {
            // Sizes come from the preview sizes the camera reports; on any exception the list
            // stays null and the XML's entries are kept.
            supportedVideoSizesList = CameraManager.getCameraParameters(
                    cameraId).getSupportedPreviewSizes();
        } catch (Exception e) {
        } finally {
            CameraManager.releaseCamera();
        }
        if (supportedVideoSizesList != null) {
            CharSequence[] videoSizeList = new CharSequence[supportedVideoSizesList
                    .size()];
            int j = 0;
            for (Camera.Size size : supportedVideoSizesList) {
                // Entry and value are the same text, e.g. width 1280 and height 720 give
                // "1280x720".
                videoSizeList[j] = size.width + "x" + size.height;
                j++;
            }
            ListPreference videoSizeListPreference = (ListPreference) findPreference(VIDEO_PIXEL);
            videoSizeListPreference.setEntries(videoSizeList);
            videoSizeListPreference.setEntryValues(videoSizeList);
        }
    }

    /**
     * 创建并添加对焦模式列表
     */
    private void addFocusModeList() {
        List<String> supportedFocusModeList = null;
        int cameraId = Integer.valueOf(CommonUtil.getProperties(this,
                CAMERA_ID));
        try {
            Camera.Parameters parameters = CameraManager
                    .getCameraParameters(cameraId);
            supportedFocusModeList = parameters.getSupportedFocusModes();
        } catch (Exception e) {
        } finally {
            CameraManager.releaseCamera();
        }
        if (supportedFocusModeList != null) {
            // macro, continuous-picture and mw_continuous-picture are dropped; Iterator.remove is
            // used because removing through the list during iteration would throw
            // ConcurrentModificationException.
            for (Iterator<String> iterator = supportedFocusModeList.iterator(); iterator
                    .hasNext();) {
                String focusMode = iterator.next();
                if ("macro".equals(focusMode)
                        || "continuous-picture".equals(focusMode)
                        || "mw_continuous-picture".equals(focusMode)) {
                    iterator.remove();
                }
            }
            // Both arrays are sized after the removal so they match the remaining modes one for
            // one.
            CharSequence[] focusModeList = new CharSequence[supportedFocusModeList
                    .size()];
            CharSequence[] focusModeValueList = new CharSequence[supportedFocusModeList
                    .size()];
            int j = 0;
            for (Iterator<String> iterator = supportedFocusModeList.iterator(); iterator
                    .hasNext();) {
                CharSequence focusMode = iterator.next();
                // The stored value is always the raw mode string; only the label is translated,
                // and a mode matched by no branch shows its raw string.
                focusModeValueList[j] = focusMode;
                // For remaining modes auto, continuous-video and fixed, labels are the auto,
                // continuous_video and fixed strings while values stay "auto", "continuous-video"
                // and "fixed"; "no-infinity" gets the infinity label and "normal" the fixed one.
                if (focusMode.toString().equals(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    focusModeList[j++] = getText(R.string.continuous_video);
                } else if (focusMode.toString().equals(
                        Camera.Parameters.FOCUS_MODE_AUTO)) {
                    focusModeList[j++] = getText(R.string.auto);
                } else if (focusMode.toString().equals(
                        Camera.Parameters.FOCUS_MODE_INFINITY)
                        || "no-infinity".equals(focusMode.toString())) {
                    focusModeList[j++] = getText(R.string.infinity);
                } else if (focusMode.toString().equals(
                        Camera.Parameters.FOCUS_MODE_FIXED)
                        || "normal".equals(focusMode)) {
                    focusModeList[j++] = getText(R.string.fixed);
                } else if (focusMode.toString().equals(
                        Camera.Parameters.FOCUS_MODE_EDOF)) {
                    focusModeList[j++] = getText(R.string.edof);
                } else {
                    focusModeList[j++] = focusMode;
                }
            }
            ListPreference focusModeListPreference = (ListPreference) findPreference(FOCUS_MODE);
            focusModeListPreference.setEntries(focusModeList);
            focusModeListPreference.setEntryValues(focusModeValueList);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with StatService.onResume below so the page's start and end are both reported.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * A preference value change listener that validates numeric values and
     * updates the summary of non-list preferences to reflect their new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Returning true lets the preference store the new value; returning false rejects it
            // and the old value stays.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // List preferences keep their summary here; the only effect is raising
                // CarRecorderUtil.configChanged when the video folder list, having entries,
                // changes.
                if (listPreference.getEntries() != null) {
                    if (VIDEO_PATH.equals(preference.getKey())) {
                        // 标记视频路径配置已更改
                        CarRecorderUtil.configChanged = true;
                    }
                }
            } else if (NUMBER_VIDEO.equals(preference.getKey())
                    || NUMBER_TRACK.equals(preference.getKey())) {
                try {
                    // Counts must parse and lie in 1..99: "5" becomes the summary, while "0" or
                    // "100" fails the range and "abc" throws NumberFormatException, both showing
                    // the hint and returning false.
                    if (Integer.parseInt(stringValue) > 0
                            && Integer.parseInt(stringValue) < 100) {
                        preference.setSummary(stringValue);
                    } else {
                        Toast.makeText(preference.getContext(),
                                R.string.hint_1_99, Toast.LENGTH_LONG).show();
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(preference.getContext(), R.string.hint_1_99,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (MUINTES_CYCLE.equals(preference.getKey())) {
                try {
                    // The cycle allows 1..60, so "60" is accepted while "0" or "61" is rejected
                    // with the 1-60 hint.
                    if (Integer.parseInt(stringValue) > 0
                            && Integer.parseInt(stringValue) <= 60) {
                        preference.setSummary(stringValue);
                    } else {
                        Toast.makeText(preference.getContext(),
                                R.string.hint_1_60, Toast.LENGTH_LONG).show();
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(preference.getContext(), R.string.hint_1_60,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else {
                // Every other key is accepted as entered and shown as the summary.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Only attaches the shared listener; no summary is computed at bind time, so one appears only
     * after a value is edited.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference
                .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
    }
}

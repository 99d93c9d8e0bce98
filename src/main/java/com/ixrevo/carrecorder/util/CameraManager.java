/*
 * Shares one open android.hardware.Camera and one cached Parameters object across all callers
 * through static fields. getCameraParameters opens a camera only when none is open and caches its
 * parameters once. getBestVideoSize reads that cache, while getBackCameraId only queries camera
 * info and opens nothing.
 */
package com.ixrevo.carrecorder.util;

import android.hardware.Camera;

import java.util.List;

public class CameraManager {

    private static Camera camera;

    private static Camera.Parameters parameters;

    public static Camera.Parameters getCameraParameters(final int cameraId) {

        // The first call fixes the cache for the whole process, so a later call with another
        // cameraId still gets these same parameters.
        if (parameters == null) {
            // A camera opened before this call stays open for whoever opened it.
            boolean opened = camera == null;
            Camera camera = openCamera(cameraId);

            parameters = camera.getParameters();

            if (opened) {
                releaseCamera();
            }
        }

        return parameters;
    }

    public static Camera openCamera(final int cameraId) {

        // A camera that is already open is returned as is, whatever cameraId is passed.
        if (camera == null) {
            camera = Camera.open(cameraId);
        }
        return camera;
    }

    public static void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public static int getBackCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // Falls back to id 0 when no camera faces back; if several do, the loop keeps the highest
        // such id because it does not stop at the first match.
        int backCameraId = 0;
        Camera.getCameraInfo(0, cameraInfo);
        if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (cameraCount > 1) {
                for (int camIdx = 1; camIdx < cameraCount; camIdx++) {
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        backCameraId = camIdx;
                    }
                }
            }
        }
        return backCameraId;
    }

    public static String getBestVideoSize(final int cameraId) {
        Camera.Parameters parameters = getCameraParameters(cameraId);
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        Camera.Size bestSize = null;
        if (list == null || list.isEmpty()) {
            //this maybe error devices.
        } else {
            int bestArea = 0;
            for (int i = 0, len = list.size(); i < len; i++) {
                Camera.Size size = list.get(i);
                int area = size.width * size.height;
                // Strict greater-than keeps the first of equal areas; for example 1280x720
                // (921600) against 1920x1080 (2073600) gives "1920x1080".
                if (bestSize == null || area > bestArea) {
                    bestSize = size;
                    bestArea = area;
                }
            }
        }
        return bestSize.width + "x" + bestSize.height;
    }
}

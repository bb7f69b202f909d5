/*
 * Static helpers for service state. isServiceRunning scans the running-service list for a
 * component whose class name matches, and startFloatingServices shows the floating recorder and
 * screenshot controls that the preferences enable.
 */
package com.elletor.videoeditor.screenrecorder.services;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import unnamed.RecordPrefs;

public class ServiceHelper {
    /**
     * Compares full class names. A missing manager, an empty list or any thrown error makes it
     * return false.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
                if (runningServices == null || runningServices.size() <= 0 ) return false;
                for (ActivityManager.RunningServiceInfo info : runningServices) {
                    if (info.service != null) {
                        if (serviceClass.getName().equals(info.service.getClassName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Each floating control is only turned on, never off, so a disabled preference leaves a
     * control that is already showing in place.
     */
    public static void startFloatingServices(Context context) {
        if (RecordPrefs.isFloatingRecorder(context)) {
            FloatingRecorderService.setShown(context, true);
        }
        if (RecordPrefs.isFloatingScreenshot(context)) {
            FloatingScreenshotService.setVisible(context, true);
        }
    }
}

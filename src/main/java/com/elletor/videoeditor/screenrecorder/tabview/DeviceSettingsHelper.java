/*
 * Checks each candidate settings screen, given as a package and activity class pair, against the
 * PackageManager in list order. The first candidate that resolves is used. The has methods report
 * whether any candidate matched. The open methods start the same match that find returns.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Finds the device maker's own auto-start and protected-apps settings screens, which keep the
 * recorder from being stopped in the background. A screen counts only when it resolves here.
 */
class DeviceSettingsHelper {
    /**
     * Order matters: find stops at the first candidate that resolves on the device.
     */
    private static final String[][] AUTO_START = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
    };
    /**
     * A single candidate, used only for the protected-apps screen.
     */
    private static final String[][] PROTECTED_APPS = {
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
    };

    static boolean hasAutoStart(Activity activity) {
        return find(activity, AUTO_START) != null;
    }

    static boolean hasProtectedApps(Activity activity) {
        return find(activity, PROTECTED_APPS) != null;
    }

    static void openAutoStart(Activity activity) {
        // find runs again here rather than reusing an earlier result.
        activity.startActivity(find(activity, AUTO_START));
    }

    static void openProtectedApps(Activity activity) {
        activity.startActivity(find(activity, PROTECTED_APPS));
    }

    /**
     * Builds an explicit component Intent for each pair and returns the first that resolve
     * reports. With no match, or an empty list, it returns null.
     */
    private static Intent find(Activity activity, String[][] components) {
        PackageManager pm = activity.getPackageManager();
        for (String[] component : components) {
            Intent intent = new Intent().setComponent(new ComponentName(component[0], component[1]));
            // Flags 0 means any activity installed under that exact component name counts as a
            // match.
            if (pm.resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}

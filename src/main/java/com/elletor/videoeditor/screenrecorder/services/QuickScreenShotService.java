/*
 * A Quick Settings tile whose click collapses the shade and opens ScreenshotActivity with
 * TAKE_SCREENSHOT, the same action as the screenshot button on the idle notification; any failure
 * is swallowed.
 */
package com.elletor.videoeditor.screenrecorder.services;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;

import com.elletor.videoeditor.screenrecorder.activity.ScreenshotActivity;

@TargetApi(Build.VERSION_CODES.N)
public class QuickScreenShotService extends TileService {

    @Override
    public void onClick() {
        super.onClick();
        try {
            startActivityAndCollapse(new Intent(this, ScreenshotActivity.class)
                    .setAction("com.elletor.videoeditor.screenrecorder.TAKE_SCREENSHOT")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {
        }
    }
}

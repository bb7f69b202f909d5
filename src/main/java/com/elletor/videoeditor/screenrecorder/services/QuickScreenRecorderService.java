/*
 * A Quick Settings tile that starts or stops screen recording and shows its state. A click while
 * recording sends stopRecording; otherwise it opens OverlayActivity with START_RECORDER and
 * collapses the shade. After either click the tile subscribes to the event bus, switches to its
 * stop look on the first non-zero TimeRange, and goes back to record on TimeRange(0, 0), when it
 * unsubscribes.
 */
package com.elletor.videoeditor.screenrecorder.services;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.OverlayActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.EventBusUtils;
import unnamed.TimeRange;

@TargetApi(Build.VERSION_CODES.N)
public class QuickScreenRecorderService extends TileService {

    /**
     * Set on the first recording event, so later frame events do not redraw the tile.
     */
    private boolean tileActive;


    @Override
    public void onClick() {
        super.onClick();
        try {
            if (MediaRecorderService.isRecording()) {
                // registerIfNeeded is used here so the tile still hears the stop event when no
                // start click registered it.
                EventBusUtils.registerIfNeeded(this);
                MediaRecorderService.stopRecording(this);
            } else {
                // Before opening the recorder, the tile is reset to its record look, because the
                // recording has not started yet.
                updateTile(false);
                EventBusUtils.registerIfNeeded(this);

                startActivityAndCollapse(new Intent(this, OverlayActivity.class)
                        .setAction("com.elletor.videoeditor.screenrecorder.START_RECORDER")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Throwable ignored) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onRecordingEvent(TimeRange range) {
        try {
            if (range != null) {
                // The (0, 0) pair is the stop signal from MediaRecorderService; unregistering ends
                // event delivery until the next click.
                if (range.getStart() == 0 && range.getEnd() == 0) {
                    tileActive = false;
                    updateTile(false);
                    EventBusUtils.unregister(this);
                } else if (!tileActive) {
                    tileActive = true;
                    updateTile(true);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * true shows the stop icon and label, and false shows the record icon and label. The call does
     * nothing when no tile is bound.
     */
    private void updateTile(boolean recording) {
        Tile tile = getQsTile();
        if (tile != null) {
            try {
                if (recording) {
                    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_camera_stop_primary_24dp));
                    tile.setLabel(getResources().getString(R.string.dialog_button_stop));
                } else {
                    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_camera_record_black_24dp));
                    tile.setLabel(getResources().getString(R.string.text_menu_record));
                }
                tile.updateTile();
            } catch (Throwable ignored) {
            }
        }
    }
}

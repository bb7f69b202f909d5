/*
 * Base screen that loads an ffmpeg runner and runs commands through it, receiving load results
 * through the PlaybackListener callbacks it implements. A subclass calls initFfmpeg. A successful
 * load sets ffmpegSupported and calls onFfmpegReady. A failure, whether reported by the manager or
 * thrown as FFmpegNotSupportedException, shows a dialog that closes the screen. runCommand
 * forwards commands to the shared manager and reports failures to the caller's handler. A
 * comma-separated pattern read from preferences lets isUnsupportedDevice flag manufacturers or
 * models.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.WeakAlertDialog;

import com.appsupport.ffmpeg.exceptions.FFmpegNotSupportedException;
import com.elletor.videoeditor.screenrecorder.R;

import java.util.Map;

import unnamed.FFmpegManager;
import unnamed.FFmpegTask;
import unnamed.PlaybackListener;
import unnamed.PreferenceUtils;
import unnamed.ProgressAdapter;

public class FFmpegActivity extends PermissionActivity implements PlaybackListener {

    private FFmpegManager ffmpeg;
    private boolean ffmpegSupported;

    /**
     * While this is empty, no device is treated as unsupported; initFfmpeg fills it from
     * preferences.
     */
    private String unsupportedDevicePattern = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onLoadFailure() {
        ffmpegSupported = false;
        showNotSupportedDialog();
    }

    @Override
    public void onLoadFinish() {
    }

    @Override
    public void onLoadSuccess() {
        ffmpegSupported = true;
        onFfmpegReady();
    }

    /**
     * Called once the ffmpeg runner is loaded; screens start their work here.
     */
    protected void onFfmpegReady() {
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
     */
    public void showNotSupportedDialog() {
        new WeakAlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_warning)
                .setMessage("This device not supported.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        isFfmpegRunning();

        super.onDestroy();
    }

    protected void initFfmpeg() {
        try {
            unsupportedDevicePattern = PreferenceUtils.getString(this, "FFMPEG_ASYNC", unsupportedDevicePattern);
            ffmpeg = FFmpegManager.getInstance(getApplicationContext());
            // Passes this activity as the listener, so results come back through onLoadSuccess or
            // onLoadFailure.
            ffmpeg.loadBinary(null, this);
        } catch (FFmpegNotSupportedException e) {
            // Follows the callback order of a failed load: failure first, then finish.
            onLoadFailure();
            onLoadFinish();
        }
    }

    public boolean isFfmpegRunning() {
        return ffmpeg != null && ffmpeg.isRunning();
    }

    public void cancelTask(FFmpegTask task) {
        if (ffmpeg != null) {
            // Without a manager, the task is cancelled directly.
            ffmpeg.cancelTask(task);
        } else if (task != null) {
            task.cancel(false);
        }
    }

    public boolean isFfmpegReady() {
        return (ffmpeg != null && ffmpeg.isReady());
    }

    protected void runCommand(String[] cmd, ProgressAdapter handler) {
        runCommand(null, cmd, handler);
    }

    protected void runCommand(Map<String, String> env, String[] cmd, ProgressAdapter handler) {
        try {
            if (ffmpeg != null) {
                prepareCommand(cmd);
                // A null handler is replaced with an empty ProgressAdapter, so execute always gets
                // a callback object.
                ffmpeg.execute(env, cmd, handler == null ? new ProgressAdapter() : handler);
            } else if (handler != null) {
                // Without a manager, the caller still gets failure and then finish.
                handler.onFailure("ffmpeg not init");
                handler.onFinish();
            }
        } catch (Throwable e) {
            if (handler != null) {
                handler.onFailure(e.getMessage());
                handler.onFinish();
            }
        }
    }

    protected boolean isUnsupportedDevice() {
        return matchesUnsupportedDevice(Build.MANUFACTURER)
                || matchesUnsupportedDevice(Build.MODEL);
    }

    /**
     * Lowercases the value and turns commas in the pattern into regex alternation. matches
     * requires the whole string to match, so the pattern "acme,zeta" flags "zeta" but not "zeta1".
     * The pattern itself is not lowercased, and a malformed pattern counts as no match.
     */
    private boolean matchesUnsupportedDevice(final String string) {
        if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(unsupportedDevicePattern)) {
            try {
                return string
                        .toLowerCase()
                        .matches(unsupportedDevicePattern.replace(",", "|"));
            } catch (Throwable ex) {
                return false;
            }
        }
        return false;
    }

    private void prepareCommand(String[] cmd) {
    }
}

/*
 * Shows the exit layout for two seconds, then finishes and removes the task; back presses are
 * ignored, so the delay cannot be cut short.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.os.Bundle;

import com.elletor.videoeditor.screenrecorder.R;

public class ExitActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        runDelayed(new Runnable() {
            @Override
            public void run() {
                finishAndRemoveTask();
            }
        }, 2000L);
    }

    @Override
    public void onBackPressed() {}
}

/*
 * Runs a listener's onTick repeatedly on this Handler's thread. startWithInterval sets the flag
 * and runs the first tick at once on the caller's thread. Each tick then posts message 0 to run
 * the next one after the interval, until stop clears the flag and drops the queued message.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.os.Handler;
import android.os.Message;

public class RepeatingTimer extends Handler {
    private long interval = 0L;
    private boolean running = false;
    private TickListener listener;

    public void start() {
        startWithInterval(0L);
    }

    public void startWithInterval(long msec) {
        interval = msec;
        running = true;
        handleMessage(new Message());
    }

    public void stop() {
        running = false;
        removeMessages(0);
    }

    public void setListener(TickListener tickListener) {
        listener = tickListener;
    }

    public interface TickListener {
        void onTick();
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            removeMessages(0);
            if(running) {
                listener.onTick();
                // An interval of zero or less falls back to 100 ms, so start() ticks every 100 ms.
                sendMessageDelayed(obtainMessage(0), interval > 0?interval:100L);
            }
        } catch (Throwable e) {}
    }
}

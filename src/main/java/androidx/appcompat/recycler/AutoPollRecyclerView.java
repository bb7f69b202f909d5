/*
 * RecyclerView that scrolls itself continuously. startPolling schedules a task that scrolls by a
 * fixed step and reposts itself every pollDelay milliseconds while polling is true. stopPolling
 * clears the flag and removes the pending task. Touches pause and resume the loop, and attaching
 * an adapter starts it.
 */
package androidx.appcompat.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class AutoPollRecyclerView extends RecyclerView {
    private final PollTask pollTask;
    /**
     * 1000 / 60 in long arithmetic is 16 ms, about one frame at 60 Hz.
     */
    private long pollDelay = 1000L / 60;
    private int scrollStepY = 0;
    private int scrollStepX = 2;
    private boolean polling;

    public AutoPollRecyclerView(Context context) {
        this(context, null);
    }

    public AutoPollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoPollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pollTask = new PollTask(this);
    }

    /**
     * Stopping first removes any pending task, so only one repost chain runs at a time.
     */
    public void startPolling() {
        if (this.polling) {
            stopPolling();
        }
        this.polling = true;
        postDelayed(pollTask, 16L);
    }

    public void stopPolling() {
        this.polling = false;
        removeCallbacks(pollTask);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int resumeOnTouch = RecyclerConfig.pollResumeOnTouch;

        switch (event.getActionMasked()) {
            // When resumeOnTouch is nonzero, this case falls through into ACTION_UP and reaches
            // startPolling below, so the loop restarts on the same down event.
            case MotionEvent.ACTION_DOWN: {
                if (polling) {
                    stopPolling();
                    // 为 0 时按下即停止滚动，否则立即恢复滚动
                    if (resumeOnTouch == 0) return super.onTouchEvent(event);
                } else {
                    return super.onTouchEvent(event);
                }
            }
            case MotionEvent.ACTION_UP: {
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                break;
            }
            default: {
                return super.onTouchEvent(event);
            }
        }

        // Up, outside and cancel events restart a loop that a down event paused.
        if (!polling) {
            startPolling();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        startPolling();
    }

    public void setScrollStep(int stepX, int stepY) {
        this.scrollStepX = stepX;
        this.scrollStepY = stepY;
    }

    public void setPollDelay(long delayMillis) {
        if (delayMillis > 0) {
            this.pollDelay = delayMillis;
        }
    }

    static class PollTask implements Runnable {
        /**
         * The view is held weakly so a queued task does not keep a discarded view alive; once the
         * view is gone or polling is false, the chain ends because the task does not repost.
         */
        private final WeakReference<AutoPollRecyclerView> view;

        public PollTask(AutoPollRecyclerView view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public void run() {
            AutoPollRecyclerView v = view.get();
            if (v != null && v.polling) {
                v.scrollBy(v.scrollStepX, v.scrollStepY);
                v.postDelayed(this, v.pollDelay);
            }
        }
    }
}

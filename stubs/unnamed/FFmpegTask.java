// Stand-in for the ffmpeg wrapper library's task (no served package runs ffmpeg on this host): one
// command run by FFmpegManager, holding its ffmpeg process. cancel destroys that process and
// reports onFinish(false); a task that never ran (as the screens pass to cancelTask) reports it
// at once.
package unnamed;

import java.util.concurrent.TimeUnit;

public class FFmpegTask {
    private Process process;
    private boolean cancelled, finished;

    public void cancel(boolean mayInterruptIfRunning) {
        Process running;
        synchronized (this) {
            if (cancelled || finished) {
                return;
            }
            cancelled = true;
            running = process;
        }
        if (running != null) {
            running.destroy();
            try {
                // ffmpeg closes its output on SIGTERM; the caller may delete that file next
                if (!running.waitFor(5, TimeUnit.SECONDS)) {
                    running.destroyForcibly().waitFor();
                }
            } catch (InterruptedException ignored) {
            }
        }
        onFinish(false);
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called once when the task ends; isSuccessful is false when it failed or was cancelled.
     */
    public void onFinish(boolean isSuccessful) {
    }

    /**
     * Returns false (and the process is destroyed) when the task was cancelled before it started.
     */
    synchronized boolean attach(Process process) {
        this.process = process;
        if (cancelled) {
            process.destroy();
        }
        return !cancelled;
    }

    /**
     * Marks the end of a run; returns false when the task was cancelled, which reported
     * onFinish already.
     */
    synchronized boolean markFinished() {
        if (cancelled || finished) {
            return false;
        }
        finished = true;
        return true;
    }
}

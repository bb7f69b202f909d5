package unnamed;

import android.os.AsyncTask;

public class TaskUtils {

    /** Runs the task on the thread pool, so tasks do not wait for each other. */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}

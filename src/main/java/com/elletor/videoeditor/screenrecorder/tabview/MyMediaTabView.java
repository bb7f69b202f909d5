/*
 * Base class for media-list tabs. It supplies helpers that subclasses use to sort, open, share and
 * delete files, and a no-items screen that reloads on tap. When hosted by an AppCompatActivity it
 * observes that lifecycle: it registers on the event bus at start and, at destroy, unregisters and
 * stops observing. Deletion runs in FileDeleteTask off the UI thread. The task removes the
 * metadata records for the paths, deletes each file, and then passes the paths to a media scan
 * back on the UI thread.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.elletor.videoeditor.screenrecorder.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.EventBusUtils;
import unnamed.ItagMetadataDb;
import unnamed.ListUtils;
import unnamed.MediaScanUtils;
import unnamed.TaskUtils;
import unnamed.ToastHelper;
import unnamed.UriUtils;

public abstract class MyMediaTabView<T> extends AbstractTabView<T> implements LifecycleObserver {

    /**
     * A metadata database singleton that is handed to every delete task.
     */
    ItagMetadataDb mediaHelper;
    /**
     * Stays null when the host is not an AppCompatActivity. In that case no lifecycle callbacks
     * arrive, so this view never registers on the event bus from here.
     */
    private Lifecycle lifecycle;

    public MyMediaTabView(Activity activity) {
        super(activity);
        mediaHelper = ItagMetadataDb.getInstance(activity);
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            lifecycle = appCompatActivity.getLifecycle();
            // The observer is added here and removed in onDestroy.
            lifecycle.addObserver(this);
        }
    }

    @Override
    protected void showRetryButton() {
        removeAllViews();

        View view;
        // Compares simple class names: MyVideoTabView gets the video empty layout, and any other
        // subclass gets the screenshot layout.
        if (getClass().getSimpleName().equals(MyVideoTabView.class.getSimpleName())) {
            view = activity.getLayoutInflater().inflate(R.layout.simple_video_no_item, this, false);
        } else {
            view = activity.getLayoutInflater().inflate(R.layout.simple_screenshot_no_item, this, false);
        }

        // The whole empty-state view acts as the tap target for reloading.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });

        setGravity(Gravity.CENTER);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns false for a path that is missing or cannot be read.
     */
    protected final boolean isFileReadable(String path) {
        File file = new File(path);
        return file.exists() && file.canRead();
    }

    protected void sortByModified(List<File> files) {
        try {
            // Newest first.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    // For example, files modified at 200 and 100 sort as 200, then 100.
                    // File.lastModified returns 0 for a missing file, so missing files sort last.
                    Long modified1 = file1.lastModified();
                    Long modified2 = file2.lastModified();
                    return Long.valueOf(modified2).compareTo(modified1);
                }
            });
        } catch (Throwable t) {
        }
    }

    protected void shareFile(String path, String mimeType) {
        shareFile(new File(path), mimeType);
    }

    protected void shareFile(File file, String mimeType) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            // The grant flags below let the receiving app open this URI.
            shareIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.getShareUri(activity, file));
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Some text you would like to share...");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The chooser is titled with text_share_via. Any throwable along the way shows the
            // toast_error message instead.
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.text_share_via)));
        } catch (Throwable t) {
            ToastHelper.showToast(activity, R.string.toast_error);
        }
    }

    protected void shareFiles(List<String> paths, String mimeType) {
        try {
            ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
            // Null paths and files that no longer exist are skipped. If none remain, the intent is
            // still sent with an empty stream list.
            for (String path : paths) {
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (file.exists()) {
                    uris.add(UriUtils.getShareUri(activity, file));
                }
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType(mimeType);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Some text you would like to share...");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.text_share_via)));
        } catch (Throwable t) {
            ToastHelper.showToast(activity, R.string.toast_error);
        }
    }

    protected void openFile(String path, String mimeType) {
        openFile(new File(path), mimeType);
    }

    protected void openFile(File file, String mimeType) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Viewing grants read access only, unlike sharing, which also grants write.
            intent.setDataAndType(UriUtils.getShareUri(activity, file), mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Throwable t) {
            ToastHelper.showToast(activity, R.string.toast_error);
        }
    }

    /**
     * Receives File events on the main thread while registered. The base version does nothing, so
     * subclasses override it to react.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onHandleEventBus(File file) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Runs on every start. Nothing unregisters at stop, so registration lasts until onDestroy.
        EventBusUtils.registerIfNeeded(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Unregisters from the bus and drops the observer, so the activity's lifecycle stops
        // referencing this view.
        EventBusUtils.unregister(this);
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
    }

    protected void deleteFiles(String path) {
        // Wraps the single path in an immutable one-element list for the list overload.
        List<String> paths = Collections.singletonList(path);
        deleteFiles(paths);
    }

    protected void deleteFiles(List<String> paths) {
        // The application context keeps the task from holding the activity.
        FileDeleteTask task = new FileDeleteTask(activity.getApplicationContext(), mediaHelper, paths);
        TaskUtils.execute(task, new Void[0]);
    }

    protected static class FileDeleteTask extends AsyncTask<Void, Void, Void> {

        /**
         * Weak references let the context and database be collected while the task is queued. The
         * paths list is held strongly until finishDelete clears it.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<ItagMetadataDb> helperRef;
        private List<String> paths;

        FileDeleteTask(Context context, ItagMetadataDb mediaHelper, List<String> paths) {
            this.contextRef = new WeakReference<Context>(context);
            this.helperRef = new WeakReference<ItagMetadataDb>(mediaHelper);
            this.paths = paths;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return deleteInBackground(params);
        }

        protected Void deleteInBackground(Void... params) {
            // A null or empty list deletes nothing. onPostExecute still runs, but the scan has
            // nothing to process.
            if (ListUtils.isEmpty(paths)) {
                return null;
            }

            ItagMetadataDb mediaHelper = helperRef.get();
            if (mediaHelper != null) {
                try {
                    // Records are removed first, using the paths as ids. A failure here is ignored
                    // and file deletion goes ahead.
                    mediaHelper.deleteByIds(paths);
                } catch (Throwable t) {
                }
            }

            // Each file is handled on its own, so one failure does not stop the rest, and the
            // result of delete is not checked.
            for (String path : paths) {
                try {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Throwable t) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishDelete(result);
        }

        protected void finishDelete(Void result) {
            try {
                Context context = contextRef.get();
                if (context != null) {
                    // Runs on the UI thread after every deletion attempt has finished, passing the
                    // same paths to the media scan.
                    MediaScanUtils.scanFiles(context, paths);
                }
                // Clearing the fields leaves the finished task holding no context, database or
                // path list.
                contextRef = null;
                helperRef = null;
                paths = null;
            } catch (Throwable t) {
            }
        }
    }
}

/*
 * A full-size vertical layout that loads a list of items off the UI thread and switches its
 * children between a centered progress spinner, content built by a subclass, and a centered retry
 * button. load() leads to startLoading, which shows the spinner and runs a ContentLoadTask. The
 * task calls the subclass's loadItems in the background, then on the UI thread hands the result to
 * showContent or showRetryButton. Detaching the view from its window cancels the pending task.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elletor.videoeditor.screenrecorder.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.TaskUtils;
import unnamed.ViewHelper;

public abstract class AbstractTabView<T> extends LinearLayout {

    /**
     * Subclasses share this field, and the task checks that it is non-null before loading or
     * delivering.
     */
    protected Activity activity;
    /**
     * Holds the most recently started task so that detaching can cancel it. It is null before the
     * first load and after a cancel.
     */
    private ContentLoadTask<T> loader;

    public AbstractTabView(Activity activity) {
        super(activity);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        this.activity = activity;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // AsyncTask.cancel(true) interrupts the worker and skips onPostExecute, so a view that is
        // off screen is not filled in later.
        cancelLoading();
    }

    protected void load() {
        // Start right away once laid out, otherwise defer to the message queue.
        if (ViewHelper.isLaidOut(this)) {
            startLoading();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    startLoading();
                }
            });
        }
    }

    private void startLoading() {
        // Clears the old content or retry button so only the spinner remains.
        removeAllViews();
        ProgressBar progressBar = new ProgressBar(activity);
        // Center gravity places the wrap-content spinner in the middle of the full-size layout.
        setGravity(Gravity.CENTER);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        loader = new ContentLoadTask<T>(this);
        TaskUtils.execute(loader, new Void[0]);
    }

    /**
     * The base version only clears the children. Overrides call super first and then add their own
     * views.
     */
    protected void showContent(ArrayList<T> items) {
        removeAllViews();
    }

    protected void showRetryButton() {
        removeAllViews();
        Button button = new Button(activity);
        button.setGravity(Gravity.CENTER);
        button.setText(R.string.dialog_button_try_again);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });
        setGravity(Gravity.CENTER);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void cancelLoading() {
        try {
            if (loader != null) {
                loader.cancel(true);
                loader = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on a background thread. Returning null, returning an empty list or throwing all end in
     * the retry button.
     */
    protected abstract ArrayList<T> loadItems();

    static class ContentLoadTask<T> extends AsyncTask<Void, Void, ArrayList<T>> {

        /**
         * A weak reference keeps a queued or running task from holding the view and its activity
         * alive.
         */
        private WeakReference<AbstractTabView<T>> viewRef;

        ContentLoadTask(AbstractTabView<T> view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected ArrayList<T> doInBackground(Void[] params) {
            return queryItems(params);
        }

        protected ArrayList<T> queryItems(Void... params) {
            try {
                AbstractTabView<T> view = viewRef.get();
                // If the view has been collected, the result is null, and deliverResult has no
                // view to update anyway.
                if (view != null && view.activity != null) {
                    return view.loadItems();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<T> results) {
            deliverResult(results);
        }

        protected void deliverResult(ArrayList<T> results) {
            AbstractTabView<T> view = viewRef.get();
            if (view != null && view.activity != null) {
                // For example, a list of zero items, or any list that arrives after the activity
                // started finishing, shows the retry button rather than the content.
                if (results == null || results.isEmpty()
                        || view.activity.isFinishing()
                        || view.activity.isDestroyed()) {
                    view.showRetryButton();
                } else {
                    view.showContent(results);
                }
            }
        }
    }
}

/*
 * Fills a timeline strip with square video frames placed side by side. When the path or the width
 * changes, loadThumbnails cancels any running ThumbnailTask and starts a new one on the thread
 * pool. The task either decodes a cached strip image or grabs one frame per square, and publishes
 * each bitmap to the UI thread. There the listener appends it under lock and invalidates, and
 * onDraw paints the list left to right. After grabbing frames, the task joins them into one JPEG
 * in the app cache, keyed by file metadata and view size, so a later load needs one decode.
 */
package com.android.appsupport.mediatimeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TimelineThumbView extends View {

    /**
     * Guards bitmaps: the task's progress callback appends to it while onDraw reads it and
     * setVideoPath and loadThumbnails clear it.
     */
    private final Object lock = new Object();
    /**
     * Frames in arrival order; a cache hit adds a single entry that spans the whole strip.
     */
    private final List<Bitmap> bitmaps = new ArrayList<>();

    private String videoPath;
    /**
     * If setup fails before this is assigned it stays null, and loadThumbnails then does nothing.
     */
    private File imageCacheDir;
    private ThumbnailTask task;

    public TimelineThumbView(Context context) {
        this(context, null);
    }

    public TimelineThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCacheDir(context);
    }

    public TimelineThumbView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCacheDir(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The strip is at least 46dp tall; the height also sets the side of each square frame,
        // since the task receives getHeight() as frameSize.
        int minHeight = TimelineUtils.dpToPx(getContext(), 46);
        if (height < minHeight) height = minHeight;
        setMeasuredDimension(width, height);
    }

    private void initCacheDir(Context context) {
        try {
            File dir = context.getCacheDir();
            if (!dir.exists()) dir.mkdirs();
            imageCacheDir = new File(dir, "mtl-image-cache");
            if (!imageCacheDir.exists()) imageCacheDir.mkdirs();
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change reloads; a height change alone keeps the strip built for the old
        // height.
        if (w != oldw) loadThumbnails();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (!bitmaps.isEmpty()) {
                int offset = 0;
                // Each frame starts where the last drawn one ended, and null entries leave no gap;
                // a cached strip is one wide bitmap drawn at x 0.
                for (int index = 0; index < bitmaps.size(); index++) {
                    Bitmap b = bitmaps.get(index);
                    if (b != null) {
                        canvas.drawBitmap(b, offset, 0, null);
                        offset += b.getWidth();
                    }
                }
            }
        }
    }

    public void setVideoPath(String videoPath) {
        // Setting the same path again does nothing; a null argument throws NullPointerException
        // here.
        if (!videoPath.equals(this.videoPath)) {
            synchronized (lock) {
                bitmaps.clear();
            }
            this.videoPath = videoPath;
            // Before layout the view has no size yet, so the load is posted to the message queue
            // to run later.
            if (TimelineUtils.isLaidOut(this)) {
                loadThumbnails();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadThumbnails();
                    }
                });
            }
        }
    }

    private void loadThumbnails() {
        if (imageCacheDir == null || TextUtils.isEmpty(videoPath)) return;
        // A new load replaces the strip: the running task is cancelled and its frames are dropped.
        if (task != null) task.cancel(false);
        synchronized (lock) {
            bitmaps.clear();
        }
        // Width and height are read now and kept by the task, so a resize needs a new load.
        task = new ThumbnailTask(videoPath, imageCacheDir,
                getWidth(), getHeight(),
                new ThumbnailTask.ThumbnailListener() {
                    @Override
                    public void onThumbnail(Bitmap bitmap) {
                        // Called through onProgressUpdate on the UI thread; a null result, such as
                        // a failed decode of the cached file, is dropped.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            synchronized (lock) {
                                bitmaps.add(bitmap);
                            }
                            invalidate();
                        }
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loader for one path and one view size; every result goes through publishProgress, so the
     * listener runs on the main thread and only while the task is not cancelled.
     */
    private static class ThumbnailTask extends AsyncTask<Void, Bitmap, Void> {

        interface ThumbnailListener {
            void onThumbnail(Bitmap bitmap);
        }

        private String path;
        private File cacheDir;
        private int width;
        private int frameSize;
        private ThumbnailListener listener;

        ThumbnailTask(String path, File cacheDir,
                      int width, int frameSize,
                      ThumbnailListener listener) {
            this.path = path;
            this.cacheDir = cacheDir;
            this.width = width;
            this.frameSize = frameSize;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                // Duration metadata is in milliseconds; times 1000 it becomes the microseconds
                // that getFrameAtTime takes. Missing or unparsable metadata gives 0, which skips
                // frame grabbing.
                int total = TimelineUtils.parseIntOr(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
                long duration = total * 1000L;
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                String wxh = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                wxh += "x" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // The key joins path, date tag, video size, view size and duration before hashing,
                // so a change in any of them misses the old file.
                String name = path;
                name += date;
                name += wxh;
                name += width + "x" + frameSize;
                name += duration;
                name = TimelineUtils.md5(name) + ".jpg";
                File out = new File(cacheDir, name);
                if (out.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(out.getPath());
                    this.publishProgress(b);
                    return null;
                }
                if (duration > 0) {
                    List<Bitmap> bitmaps = new ArrayList<>();
                    // One square per frameSize pixels, rounded up: width 1080 and frameSize 138
                    // give ceil(7.83) = 8 frames, the last one overhanging the width.
                    int count = (int) Math.ceil((float) width / frameSize);
                    // Frames are evenly spaced from 0: a 10 s video (10,000,000 us) over 8 frames
                    // gives delta 1,250,000 us, so the last frame is taken at 8.75 s.
                    long delta = duration / count;
                    for (int index = 0; index < count; index++) {
                        long time = (index) * delta;
                        try {
                            // The nearest sync frame is center-cropped to a square of its shorter
                            // side, then scaled to frameSize by frameSize.
                            Bitmap shot = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            int min = Math.min(shot.getWidth(), shot.getHeight());
                            Bitmap in = ThumbnailUtils.extractThumbnail(shot, min, min);
                            Bitmap t = Bitmap.createScaledBitmap(in, frameSize, frameSize, false);
                            this.publishProgress(t);
                            bitmaps.add(t);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // merge images
                    saveCombined(bitmaps, out.getAbsolutePath(), width, frameSize);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            deliverBitmap(values);
        }

        /**
         * Only the first value reaches the listener, and nothing after cancel; listener exceptions
         * are swallowed.
         */
        protected void deliverBitmap(Bitmap... b) {
            if (listener != null && !isCancelled()) {
                try {
                    listener.onThumbnail(b[0]);
                } catch (Throwable ignored) {
                }
            }
        }

        // merge bitmaps
        void saveCombined(List<Bitmap> bitmaps, String outFile, int width, int frameSize) {
            // Frames are drawn left to right on a width by frameSize canvas, so an overhanging
            // last frame is clipped (8 x 138 = 1104 px on 1080 px loses 24 px), then written as a
            // quality-100 JPEG. An empty list writes nothing.
            if (bitmaps != null && bitmaps.size() > 0) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(width, frameSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    int offset = 0;
                    for (int index = 0; index < bitmaps.size(); index++) {
                        Bitmap b = bitmaps.get(index);
                        if (b != null) {
                            canvas.drawBitmap(b, offset, 0, null);
                            offset += b.getWidth();
                        }
                    }
                    try (FileOutputStream stream = new FileOutputStream(outFile)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}

/*
 * Grabs one video frame at a time in microseconds, returning null for a negative time, a time past
 * the duration, or any failure.
 */
package com.android.appsupport.mediatimeline;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class VideoFrames {

    public static Bitmap frameAt(String videoPath, long timeUs) {
        Bitmap b = null;
        if (timeUs < 0) {
            return b;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // Duration metadata is in milliseconds; times 1000 it matches timeUs. A missing
            // duration gives 0, so only time 0 passes.
            long duration = 1000L * TimelineUtils.parseLongOr(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
            if (timeUs <= duration) {
                b = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
        } catch (Throwable ignored) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
        return b;
    }
}

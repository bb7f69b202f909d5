/*
 * Read-only range of playback: start, end and current position, in milliseconds.
 */
package com.android.appsupport.mediatimeline;

public interface PlaybackPosition {

    long getStartMs();

    long getEndMs();

    long getPositionMs();
}

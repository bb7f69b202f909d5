/*
 * Holds a start and end time in milliseconds, formatted as clock times by toString through
 * TimelineUtils.formatTime; code in this package can reset both ends in place with setRange.
 */
package com.android.appsupport.mediatimeline;

public final class Segment {
    private long start;
    private long end;

    Segment() {

    }

    Segment(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getLength() {
        return end - start;
    }

    @Override
    public String toString() {
        return "Segment (" + start + ", " + end + " > " + TimelineUtils.formatTime(start) + ", " + TimelineUtils.formatTime(end) + ")";
    }

    void setRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Counts as empty when end is zero or negative or not past start, so the no-argument
     * constructor's (0, 0) and a reversed (5, 3) are both empty.
     */
    boolean isEmpty() {
        return end <= 0 || end <= start;
    }
}

/*
 * Turns ffmpeg's text output into progress. Each output line goes through parseProgressLine, which
 * learns the total from a Duration: line unless one was given and reads the position from time=
 * lines. onProgressUpdate then reports the percent and position. onSuccess forces 100 percent and
 * reports the final time. setDuration resets the percent so the tracker can be reused.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Use this class to get command progress
 */
public class ProgressTracker extends ProgressAdapter {

    /**
     * Milliseconds. A value of 0 or less means unknown, which lets the first Duration: line set
     * it.
     */
    private float targetDurationMs;// total duration

    private long currentPositionMs;

    /**
     * Runs from 0 to 100.
     */
    private float progressPercent;

    public ProgressTracker() {
        this(0);
    }

    /**
     * @param duration Milliseconds duration of the target file, 0 means unknown
     */
    public ProgressTracker(float duration) {
        targetDurationMs = duration;
    }

    @Override
    public final void onSuccess(String outputMsg) {
        super.onSuccess(outputMsg);

        progressPercent = 100;

        onProgressUpdate(progressPercent, currentPositionMs);

        final long currentTime;
        // Without a known duration, the last parsed position stands for the end.
        if (targetDurationMs <= 0) {
            currentTime = currentPositionMs;
        } else {
            currentTime = (long) targetDurationMs;
        }
        onTimeChanged(currentTime);
    }

    @Override
    public final void onProgressOutput(String outputMsg) {
        super.onProgressOutput(outputMsg);

        parseProgressLine(outputMsg);

        onProgressUpdate(progressPercent, currentPositionMs);
    }

    private void parseProgressLine(final String line) {
        if (targetDurationMs <= 0) {
            // For example, Duration: 00:01:30.50 gives 90 s times 1000 plus 0.50 * 1000, which is
            // 90500 ms.
            Pattern durationRegex = Pattern.compile("Duration:(\\s*)(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d{2})");
            Matcher m = durationRegex.matcher(line);
            if (m.find()) {
                int hours = NumberParser.parseIntOrDefault(m.group(2), 0),
                        minutes = NumberParser.parseIntOrDefault(m.group(3), 0),
                        seconds = NumberParser.parseIntOrDefault(m.group(4), 0);
                float milliseconds = NumberParser.parseFloatOrDefault(m.group(5), 0) * 1000;
                targetDurationMs = hours * 3600 + minutes * 60 + seconds;
                targetDurationMs *= 1000;
                targetDurationMs += (int) milliseconds;
            }
        }

        // Once at 100 percent, time lines are ignored until setDuration resets it.
        if (progressPercent < 100) {
            Pattern progressRegex = Pattern.compile("time=(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d{2})");
            Matcher m = progressRegex.matcher(line);
            if (m.find()) {
                int hours = NumberParser.parseIntOrDefault(m.group(1), 0),
                        minutes = NumberParser.parseIntOrDefault(m.group(2), 0),
                        seconds = NumberParser.parseIntOrDefault(m.group(3), 0);
                float milliseconds = NumberParser.parseFloatOrDefault(m.group(4), 0) * 1000;
                float currentTime = hours * 3600 + minutes * 60 + seconds;
                currentTime *= 1000;
                currentTime += (int) milliseconds;
                // A zero reading keeps the previous position.
                currentPositionMs = currentTime > 0 ? (long) currentTime : currentPositionMs;
                if (targetDurationMs > 0 && currentTime > 0) {
                    // For example, time=00:00:45.25 against 90500 ms gives 50 percent. Readings
                    // past the total are capped at 100.
                    float percent = currentTime / targetDurationMs * 100;
                    progressPercent = (percent > 100 ? 100f : percent);
                }
            }
        }
    }

    /**
     * A duration of 0 lets a Duration: line set the total again.
     */
    public void setDuration(final long duration) {
        progressPercent = 0;
        this.targetDurationMs = duration;
    }

    /**
     * @param progress Progress in percent
     */
    public void onProgressUpdate(float progress, long positionMs) {

    }

    /**
     * @param currentPositionMs Current position of the target in Milliseconds
     */
    public void onTimeChanged(long currentPositionMs) {

    }
}

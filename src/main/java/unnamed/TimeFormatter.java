package unnamed;

/**
 * The names the lists, settings and dialogs use for the time formats of TimeFormat.
 */
public class TimeFormatter {

    public static String format(long millis) {
        return TimeFormat.formatSeconds(null, millis / 1000);
    }

    public static String format(StringBuilder buff, long seconds) {
        return TimeFormat.formatSeconds(buff, seconds);
    }

    public static String formatDuration(StringBuilder buff, long seconds) {
        return TimeFormat.formatSeconds(buff, seconds);
    }

    public static String formatMillis(long millis) {
        return TimeFormat.formatMillis(millis);
    }
}

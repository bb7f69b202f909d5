// Stand-in for the ad library's argument check.
package unnamed;

public class Preconditions {

    public static void requireNonNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}

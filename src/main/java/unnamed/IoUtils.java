/*
 * Closes streams and disconnects HTTP connections, ignoring null and swallowing any Throwable, so
 * cleanup in finally blocks never throws.
 */
package unnamed;

import java.io.Closeable;
import java.net.HttpURLConnection;

public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void closeQuietly(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }
}

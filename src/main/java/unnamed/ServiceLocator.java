/*
 * Looks up an Android system service by type on API 23 and later. If the type is null, the API is
 * older, or the typed lookup returns null, it falls back to the string-name lookup.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

public class ServiceLocator {
    public static <T> T getSystemService(Context context, Class<T> serviceType, String name) {
        T service = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && serviceType != null) {
            service = context.getSystemService(serviceType);
        }
        if(service == null) {
            service = getSystemServiceByName(context, name);
        }
        return service;
    }

    public static <T> T getSystemServiceByName(Context context, String name) {
        return (T) context.getSystemService(name);
    }
}

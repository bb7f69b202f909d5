/*
 * Shows a short toast from a string resource or a message. On API level 25 it shows the toast
 * through ToastCompat and returns, unless StringUtils.flag is nonzero, in which case the platform
 * Toast is shown as well. Other API levels use only the platform Toast. An Error leads to a
 * garbage collection request and any other Throwable is dropped, so neither reaches the caller.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

public class ToastHelper {

    public static void showToast(final Context context, final int resId) {
        int flag = StringUtils.flag;
        try {
            // On API level 25 the toast is shown through ToastCompat.
            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    ToastCompat.makeText(context, resId, Toast.LENGTH_SHORT).show();
                    if (flag == 0) {
                        return;
                    }
                }
            } catch (final Error e) {
                // Rethrown so that the outer handler, which requests garbage collection, deals
                // with every Error.
                throw e;
            }

            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        } catch (final Error e) {
            System.gc();
        } catch (final Throwable tr) {
        }
    }

    public static void showToast(final Context context, final String message) {
        int flag = StringUtils.flag;
        try {
            // On API level 25 the toast is shown through ToastCompat.
            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    ToastCompat.makeText(context, message, Toast.LENGTH_SHORT).show();
                    if (flag == 0) {
                        return;
                    }
                }
            } catch (final Error e) {
                // Errors take the same route as in the resource-id overload.
                throw e;
            }

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (final Error e) {
            System.gc();
        } catch (final Throwable tr) {
        }
    }
}

/*
 * Null-safe equality: two nulls are equal, and isEqual is the same as equals.
 */
package unnamed;

import androidx.core.util.ObjectsCompat;

public class ObjectUtils {

    public static boolean equals(Object a, Object b) {
        return ObjectsCompat.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return equals(a, b);
    }
}

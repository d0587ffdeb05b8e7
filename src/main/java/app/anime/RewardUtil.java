/*
 * Widens an Integer or Long reward field to long; any other value, null included, throws
 * IllegalArgumentException.
 */
package app.anime;

public abstract class RewardUtil {
    public static final long toLong(Object obj) {
        if (obj instanceof Integer) {
            return ((Number) obj).intValue();
        }
        if (obj instanceof Long) {
            return ((Number) obj).longValue();
        }
        throw new IllegalArgumentException("Expected an integer reward field");
    }
}

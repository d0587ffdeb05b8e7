/*
 * Looks UI text up by its hashed key. The table is not part of this source, so the key itself is
 * returned.
 */
package text;

public final class Texts {
    private Texts() {}

    public static String resolve(String key) {
        return key;
    }
}

package text;

import java.util.Collections;
import java.util.Map;

/**
 * UI text looked up by hashed key ("copy_" + hex). The table of texts is not part of this source,
 * so a lookup answers with its key, like app.text.CopyText.
 */
public final class Texts {
    private static final Map<String, String> TABLE = Collections.emptyMap();

    private Texts() {
    }

    public static String resolve(String key) {
        String value = TABLE.get(key);
        return value != null ? value : key;
    }
}

/*
 * Persistent key-to-JSON row storage that PageCache mirrors entries into; PageCache catches every
 * exception it throws.
 */
package app.tv;

import java.util.Collection;
import java.util.Map;

public interface PageStore {
   Map<String, String> loadAll();

   void write(String key, String json);

   void removeKeys(Collection<String> keys);

   void clear();
}

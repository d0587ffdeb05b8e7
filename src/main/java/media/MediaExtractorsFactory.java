/*
 * Supplies VisibilityMode arrays for the SessionStore interface. The no-argument create takes them
 * from ExtractorRegistry.createAll, and the URI overload passes this instance to ExtractorUtils.
 */
package media;

import extractor.ExtractorUtils;
import extractor.SessionStore;
import extractor.VisibilityMode;

import android.net.Uri;

import java.util.Map;

public final class MediaExtractorsFactory implements SessionStore {

   @Override
   public final VisibilityMode[] create() {
      return ExtractorRegistry.createAll();
   }

   // Hands the URI and its map to the shared helper, which builds the result for this factory.
   @Override
   public VisibilityMode[] create(Uri uri, Map map) {
      return ExtractorUtils.create(this, uri, map);
   }
}

/*
 * Supplies Extractor arrays for the ExtractorsFactory interface. The no-argument create takes them
 * from media3's DefaultExtractorsFactory, and the URI overload uses the interface's default.
 */
package media;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import android.net.Uri;

import java.util.List;
import java.util.Map;

public final class MediaExtractorsFactory implements ExtractorsFactory {

   @Override
   public final Extractor[] createExtractors() {
      return new DefaultExtractorsFactory().createExtractors();
   }

   // Hands the URI and its map to the shared helper, which builds the result for this factory.
   @Override
   public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
      return ExtractorsFactory.super.createExtractors(uri, map);
   }
}

/*
 * Reorders the decoder candidates Media3 lists for a MIME type; VvdecRenderer's selector uses the
 * result as both selection and fallback order.
 */
package app.playback.decoder;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Orders decoder candidates for a MIME type.
 */
public abstract class DecoderSorter {

  // For video with preferSoftware: software-only or non-hardware decoders first, then software-only
  // ones first among equals. Otherwise hardware-accelerated decoders first.
  public static final List sortDecoders(String mimeType, List decoders, boolean preferSoftware) {
    Intrinsics.checkNotNullParameter(mimeType, "mimeType");
    Intrinsics.checkNotNullParameter(decoders, "decoders");
    if (preferSoftware && MimeTypes.isVideo(mimeType)) {
      final Comparator softwareFirst = new Comparator() {
        @Override
        public final int compare(Object t, Object t2) {
          MediaCodecInfo it2 = (MediaCodecInfo) t2;
          Boolean b = Boolean.valueOf(it2.softwareOnly || !it2.hardwareAccelerated);
          MediaCodecInfo it = (MediaCodecInfo) t;
          // The arguments are compared t2 against t, so true sorts first. Example: [hardware,
          // non-hardware, software-only] becomes [software-only, non-hardware, hardware] once the
          // tie-break puts softwareOnly ahead.
          return ComparisonsKt.compareValues(b, Boolean.valueOf(it.softwareOnly || !it.hardwareAccelerated));
        }
      };
      return CollectionsKt.sortedWith(decoders, new Comparator() {
        @Override
        public final int compare(Object t, Object t2) {
          int previousCompare = softwareFirst.compare(t, t2);
          return previousCompare != 0 ? previousCompare : ComparisonsKt.compareValues(Boolean.valueOf(((MediaCodecInfo) t2).softwareOnly), Boolean.valueOf(((MediaCodecInfo) t).softwareOnly));
        }
      });
    }
    // sortedWith is stable, so decoders with equal flags keep the order Media3 returned; non-video
    // types always take this branch.
    return CollectionsKt.sortedWith(decoders, new Comparator() {
      @Override
      public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(Boolean.valueOf(((MediaCodecInfo) t2).hardwareAccelerated), Boolean.valueOf(((MediaCodecInfo) t).hardwareAccelerated));
      }
    });
  }
}

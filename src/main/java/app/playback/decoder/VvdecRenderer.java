/*
 * Builds the Media3 renderer list and adds a vvdec video renderer when VvdecNative reports its
 * native library available. MediaCodec video decoders are chosen through createDecoderInfos, which
 * takes Media3's default candidates and reorders them with DecoderSorter according to
 * preferSoftware. Settings are fixed at construction and read later, when Media3 queries decoders
 * or builds renderers.
 */
package app.playback.decoder;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.eldetor.app.playback.VvdecNative;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Renderers factory that adds the vvdec video renderer when its native library is available.
 * vvdecFirst: true puts it ahead of the other video renderers, false appends it.
 * preferSoftware drives the decoder sort.
 */
public final class VvdecRenderer extends DefaultRenderersFactory {

  public final boolean vvdecFirst;

  public final boolean preferSoftware;

  public VvdecRenderer(Context context, boolean vvdecFirst, boolean forceAsyncQueueing, boolean preferSoftware) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
    this.vvdecFirst = vvdecFirst;
    this.preferSoftware = preferSoftware;
    if (forceAsyncQueueing) {
      forceEnableMediaCodecAsynchronousQueueing();
    }
    // With decoder fallback, Media3 tries the next candidate when one fails to initialise, so the
    // DecoderSorter order is also the fallback order.
    setEnableDecoderFallback(true);
    // The selector captures this factory, so every decoder query reads the current preferSoftware.
    setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunneling) ->
        createDecoderInfos(this, mimeType, requiresSecureDecoder, requiresTunneling));
  }

  // Default decoder candidates for the MIME type, re-sorted by DecoderSorter.
  public static final List createDecoderInfos(VvdecRenderer this$0, String mime, boolean requiresSecureDecoder, boolean requiresTunneling) throws MediaCodecUtil.DecoderQueryException {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    Intrinsics.checkNotNullParameter(mime, "mime");
    List decoderInfos = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, requiresSecureDecoder, requiresTunneling);
    Intrinsics.checkNotNullExpressionValue(decoderInfos, "getDecoderInfos(...)");
    return DecoderSorter.sortDecoders(mime, decoderInfos, this$0.preferSoftware);
  }

  // Places VvdecVideoRenderer at the head or tail of the list when its native library is loadable.
  @Override
  public void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector selector, boolean enableDecoderFallback, Handler handler, VideoRendererEventListener listener, long allowedVideoJoiningTimeMs, ArrayList out) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(selector, "selector");
    Intrinsics.checkNotNullParameter(handler, "handler");
    Intrinsics.checkNotNullParameter(listener, "listener");
    Intrinsics.checkNotNullParameter(out, "out");
    super.buildVideoRenderers(context, extensionRendererMode, selector, enableDecoderFallback, handler, listener, allowedVideoJoiningTimeMs, out);
    // super fills out with the standard renderers first. Media3 uses the first renderer that
    // supports a track, so index 0 gives vvdec priority over MediaCodec, and appending makes it a
    // last resort.
    if (VvdecNative.AVAILABLE) {
      VvdecVideoRenderer vvdec = new VvdecVideoRenderer(handler, listener);
      if (this.vvdecFirst) {
        out.add(0, vvdec);
      } else {
        out.add(vvdec);
      }
    }
  }
}

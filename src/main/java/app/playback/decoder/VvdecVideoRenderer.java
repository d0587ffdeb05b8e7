/*
 * Video renderer over the native vvdec (H.266/VVC) decoder that VvdecNative loads. VvdecRenderer
 * adds it only when VvdecNative.AVAILABLE; the decoder reports the name "VVdeC", which
 * PlaybackListener reads back from the decoder state to avoid a second VVdeC rebuild.
 */
package app.playback.decoder;

import android.os.Handler;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class VvdecVideoRenderer extends DecoderVideoRenderer {

  public static final String MIME_TYPE = "video/vvc";

  private VvdecDecoder decoder;

  public VvdecVideoRenderer(Handler handler, VideoRendererEventListener listener) {
    // No joining time is allowed after enabling, and dropped frames are reported to the listener
    // once 50 have built up.
    super(0L, handler, listener, 50);
  }

  @Override
  public String getName() {
    return "VvdecVideoRenderer";
  }

  @Override
  public int supportsFormat(Format format) {
    // Only VVC samples are claimed; other MIME types are left to other renderers.
    if (!MIME_TYPE.equals(format.sampleMimeType)) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }
    // Any encrypted format is refused, because createDecoder builds the decoder without the crypto
    // config.
    if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
    }
    return RendererCapabilities.create(C.FORMAT_HANDLED, ADAPTIVE_SEAMLESS, TUNNELING_NOT_SUPPORTED);
  }

  @Override
  protected VvdecDecoder createDecoder(Format format, CryptoConfig cryptoConfig) throws DecoderException {
    // With no declared maximum input size, input buffers start at 768 × 1024 = 786,432 bytes.
    int initialSize = format.maxInputSize != Format.NO_VALUE ? format.maxInputSize : 768 * 1024;
    // The latest decoder is kept so that rendering and output-mode changes reach it.
    decoder = new VvdecDecoder(initialSize);
    return decoder;
  }

  @Override
  protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) throws DecoderException {
    // Without a created decoder there is no native context to draw with.
    if (decoder == null) {
      throw new DecoderException("Failed to render output buffer to surface: decoder is not initialized.");
    }
    decoder.renderToSurface(outputBuffer, surface);
    // Releasing returns the buffer to the decoder's pool through releaseOutputBuffer, which
    // createOutputBuffer set as its owner.
    outputBuffer.release();
  }

  @Override
  protected void setDecoderOutputMode(int outputMode) {
    if (decoder != null) {
      // The mode is only stored here; decode stamps it on each output buffer, so later frames use
      // it.
      decoder.outputMode = outputMode;
    }
  }

  /** Decoder over the native context: one access unit in, at most one picture out. */
  static final class VvdecDecoder extends SimpleDecoder<DecoderInputBuffer, VideoDecoderOutputBuffer, DecoderException> {
    private final long context;
    /**
     * Volatile because the renderer's thread writes it while the decode thread reads it.
     */
    volatile int outputMode = C.VIDEO_OUTPUT_MODE_NONE;

    VvdecDecoder(int initialInputBufferSize) throws DecoderException {
      // Eight input and eight output buffers make up the pools that SimpleDecoder passes between
      // the renderer and its decode thread.
      super(new DecoderInputBuffer[8], new VideoDecoderOutputBuffer[8]);
      // Checked before any native call, so a missing library fails here rather than at the first
      // decode.
      if (!com.eldetor.app.playback.VvdecNative.AVAILABLE) {
        throw new DecoderException("Failed to load decoder native library.");
      }
      context = vvdecInit(0);
      if (context == 0) {
        throw new DecoderException("Failed to initialize decoder.");
      }
      setInitialInputBufferSize(initialInputBufferSize);
    }

    @Override
    public String getName() {
      return "VVdeC";
    }

    @Override
    protected DecoderInputBuffer createInputBuffer() {
      // Direct buffers let native code read the access unit in place.
      return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    @Override
    protected VideoDecoderOutputBuffer createOutputBuffer() {
      return new VideoDecoderOutputBuffer(this::releaseOutputBuffer);
    }

    @Override
    protected DecoderException createUnexpectedDecodeException(Throwable error) {
      return new DecoderException("Unexpected decode error", error);
    }

    @Override
    protected DecoderException decode(DecoderInputBuffer inputBuffer, VideoDecoderOutputBuffer outputBuffer, boolean reset) {
      // A reset clears native decoder state before this unit is fed.
      if (reset) {
        vvdecFlush(context);
      }
      java.nio.ByteBuffer data = inputBuffer.data;
      // Bytes up to the buffer's limit are passed; a nonzero result fails this buffer with the
      // native message.
      if (vvdecDecode(context, data, data.limit()) != 0) {
        return new DecoderException("vvdec decode error: " + vvdecGetErrorMessage(context));
      }
      // Units before the output start time are still decoded, which keeps reference state, but
      // they produce no shown picture.
      boolean decodeOnly = !isAtLeastOutputStartTimeUs(inputBuffer.timeUs);
      outputBuffer.init(inputBuffer.timeUs, outputMode, null);
      // 0: a picture was written to outputBuffer, 1: none is ready yet, anything else: an error.
      int status = vvdecGetFrame(context, outputBuffer, decodeOnly);
      // Status 1, or any unit before the start time, marks the buffer to be skipped rather than
      // shown.
      if (status == 1 || decodeOnly) {
        outputBuffer.shouldBeSkipped = true;
      } else if (status != 0) {
        return new DecoderException("vvdec getFrame error: " + vvdecGetErrorMessage(context));
      }
      outputBuffer.format = inputBuffer.format;
      return null;
    }

    void renderToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) throws DecoderException {
      // Only surface-YUV buffers can be drawn; other modes are rejected before any native call.
      if (outputBuffer.mode != C.VIDEO_OUTPUT_MODE_SURFACE_YUV) {
        throw new DecoderException("Invalid output mode.");
      }
      if (vvdecRenderFrame(context, surface, outputBuffer) != 0) {
        throw new DecoderException("vvdec render error: " + vvdecGetErrorMessage(context));
      }
    }

    @Override
    public void release() {
      // The base release stops the decode thread first, so no decode runs against the closed
      // native context.
      super.release();
      vvdecClose(context);
    }

    private native long vvdecInit(int threads);

    private native int vvdecDecode(long context, java.nio.ByteBuffer encoded, int length);

    private native int vvdecGetFrame(long context, VideoDecoderOutputBuffer outputBuffer, boolean decodeOnly);

    private native int vvdecRenderFrame(long context, Surface surface, VideoDecoderOutputBuffer outputBuffer);

    private native void vvdecFlush(long context);

    private native void vvdecClose(long context);

    private native String vvdecGetErrorMessage(long context);
  }
}

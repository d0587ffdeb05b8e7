/*
 * Answers true for an error code in the decoder range, or for a codec exception near the top of
 * the cause chain.
 */
package app.playback.decoder

import android.media.MediaCodec
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer

/** Tells failures of the video decoder itself (worth a player rebuild) from stream failures. */
object DecoderFailures {
    fun isDecoderFailure(error: PlaybackException): Boolean {
        // The range is inclusive and relies on the library numbering its decoder error codes
        // contiguously.
        if (error.errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED) {
            return true
        }
        // At most eight links are walked, so a cyclic or very deep cause chain still ends.
        return generateSequence(error as Throwable) { it.cause }.take(8).any {
            it is MediaCodecRenderer.DecoderInitializationException || it is MediaCodecDecoderException || it is MediaCodec.CodecException
        }
    }
}

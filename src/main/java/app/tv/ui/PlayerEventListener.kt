/*
 * Tracks analytics events for one ExoPlayer. It records the name of the decoder that initializes.
 * When frames drop, it may post a one-time warning that a stream is being decoded in software.
 * Both callbacks ignore events unless this player is still the one stored in listenerPlayer. The
 * decoder name saved by onVideoDecoderInitialized is later read by onDroppedVideoFrames to classify the codec.
 */
package app.tv.ui

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.locale.LocaleProvider

class PlayerEventListener(
    private val player: ExoPlayer,
    private val listenerPlayer: MutableState<*>,
    private val primaryDecoderName: MutableState<*>,
    private val currentUrl: State<*>,
    private val softwareWarningForUrl: MutableState<*>,
    private val playbackSourceState: State<TvResolvedQualities?>,
    private val softwareWarningText: MutableState<*>,
    private val softwareWarningRevision: MutableIntState
) : AnalyticsListener {
    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        val url = LayoutBridge.readUrl(currentUrl)
        // A burst needs at least 5 dropped frames, so a report of 4 returns early.
        if (player != LayoutBridge.readPlayer(listenerPlayer) || droppedFrames < 5 || url.isBlank()) return
        // softwareWarningForUrl holds the URL already warned about, so each URL gets at most one
        // warning.
        if (LayoutBridge.readCaption(softwareWarningForUrl) == url) return
        val videoFormat = player.videoFormat ?: return
        val frameLimit = videoFormat.width
        val codecName = LayoutBridge.readDescription(primaryDecoderName)
        // Decoder names with these prefixes count as software codecs.
        val isSoftwareDecoder = codecName.startsWith("c2.android.") || codecName.startsWith("OMX.google.")
        // Warns only when the video width is at least 3840 and the decoder is software.
        if (frameLimit < 3840 || !isSoftwareDecoder) return
        // This is stored before the message is built, so later bursts for the same URL stop at the
        // earlier check.
        LayoutBridge.writeCaption(softwareWarningForUrl, url)
        val sourceNames = LayoutBridge.getPlaybackResult(playbackSourceState)?.options.orEmpty().map { it.label }
        // Any source name containing "1080" selects the string variant keyed with 1080.
        val showFullHdWarning = sourceNames.any { it.contains("1080") }
        val message = LocaleProvider.getString(if (showFullHdWarning) "anime_4k_software_warning_with_1080" else "anime_4k_software_warning")
        LayoutBridge.setLabelAndIndex(softwareWarningText, softwareWarningRevision, message)
    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, timestamp: Long, duration: Long) {
        if (player == LayoutBridge.readPlayer(listenerPlayer)) {
            LayoutBridge.setStatusMessage(primaryDecoderName, decoderName)
        }
    }
}

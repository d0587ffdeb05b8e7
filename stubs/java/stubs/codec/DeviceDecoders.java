/*
 * Stand-in for the device's video and audio decoders, written for this project: Robolectric lists
 * no media codecs, so the player finds no decoder for any track. This registers, through
 * Robolectric's own ShadowMediaCodecList and ShadowMediaCodec, one decoder for each format of the
 * stand-in's media (H.264 video, AAC audio) that passes its input through as output, as media3's
 * robolectric test utilities do (that package is not served here); the audio one gives one AAC
 * frame's worth of silence per sample, so the audio clock keeps the media's time. The launcher and
 * the tests install it, as the device brings its decoders; the main code never does.
 */
package stubs.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public final class DeviceDecoders {
    private DeviceDecoders() {
    }

    public static void install() {
        MediaFormat video = format(MediaFormat.MIMETYPE_VIDEO_AVC);
        video.setInteger(MediaFormat.KEY_WIDTH, 16);
        video.setInteger(MediaFormat.KEY_MAX_WIDTH, 3840);
        video.setInteger(MediaFormat.KEY_HEIGHT, 16);
        video.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2160);
        add("standin.video.avc", video, new CodecProfileLevel[]{
                level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel52),
                level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel52),
                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52)},
                // A video sample comes out as it went in: enough for the player to render it and keep time.
                (in, out) -> out.put(in), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        add("standin.audio.aac", format(MediaFormat.MIMETYPE_AUDIO_AAC),
                new CodecProfileLevel[]{level(CodecProfileLevel.AACObjectLC, 0)}, new Silence());
    }

    static MediaFormat format(String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return format;
    }

    static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel pl = new CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return pl;
    }

    static void add(String name, MediaFormat format, CodecProfileLevel[] profiles, ShadowMediaCodec.CodecConfig.Codec codec,
            int... colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(profiles)
                        .setColorFormats(colorFormats.length == 0 ? null : colorFormats)
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, codec));
    }

    /** An AAC sample (1024 samples a channel) comes out as as many samples of 16-bit silence. */
    static final class Silence implements ShadowMediaCodec.CodecConfig.Codec {
        volatile int channels = 2;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            in.position(in.limit());
            out.put(new byte[1024 * 2 * channels]);
        }
    }
}

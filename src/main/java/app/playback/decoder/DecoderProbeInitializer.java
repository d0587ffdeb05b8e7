/*
 * Builds the probe that HardwareCodecSupport caches in probeLazy. It lists the regular codecs from
 * MediaCodecList and keeps those that isHardwareDecoder accepts, passing isHardwareAccelerated
 * only from SDK 29, where that method exists. Any exception during listing yields a probe with
 * probeAvailable false and no decoders, which callers treat as "assume supported".
 */
package app.playback.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class DecoderProbeInitializer extends Lambda implements Function0 {
    public static final DecoderProbeInitializer INSTANCE = new DecoderProbeInitializer();

    public DecoderProbeInitializer() {
        super(0);
    }

    @Override
    public final HardwareCodecSupport.HardwareCodecProbe invoke() {
        HardwareCodecSupport hardwareCodecSupport = HardwareCodecSupport.INSTANCE;
        Object fallback;
        try {
            MediaCodecInfo[] mediaCodecInfoArr = new MediaCodecList(0).getCodecInfos();
            int i2 = Build.VERSION.SDK_INT;
            Intrinsics.checkNotNull(mediaCodecInfoArr);
            ArrayList<MediaCodecInfo> decoders = new ArrayList<>();
            for (MediaCodecInfo info : mediaCodecInfoArr) {
                String name = info.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                // Below SDK 29 the flag is passed as null, so only the name rules decide.
                if (hardwareCodecSupport.isHardwareDecoder(name, info.isEncoder(), i2, i2 >= 29 ? Boolean.valueOf(info.isHardwareAccelerated()) : null)) {
                    decoders.add(info);
                }
            }
            // probeAvailable reflects whether any codec at all was listed, not whether a hardware
            // decoder was found.
            fallback = new HardwareCodecSupport.HardwareCodecProbe(!(mediaCodecInfoArr.length == 0), decoders);
        } catch (Throwable th) {
            fallback = null;
        }
        HardwareCodecSupport.HardwareCodecProbe hardwareCodecProbe = new HardwareCodecSupport.HardwareCodecProbe(false, CollectionsKt.emptyList());
        return (HardwareCodecSupport.HardwareCodecProbe) ((fallback == null) ? hardwareCodecProbe : fallback);
    }
}

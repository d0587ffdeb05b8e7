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

import d3.Result;
import d3.ResultKt;
import e3.CollectionsKt__CollectionsKt;
import q3.Function0;
import r3.Intrinsics;
import r3.Lambda;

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
            Result.Companion companion = Result.Companion;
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
            fallback = Result.constructorImpl(new HardwareCodecSupport.HardwareCodecProbe(!(mediaCodecInfoArr.length == 0), decoders));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            fallback = Result.constructorImpl(ResultKt.createFailure(th));
        }
        HardwareCodecSupport.HardwareCodecProbe hardwareCodecProbe = new HardwareCodecSupport.HardwareCodecProbe(false, CollectionsKt__CollectionsKt.emptyList());
        return (HardwareCodecSupport.HardwareCodecProbe) (Result.isFailureImpl(fallback) ? hardwareCodecProbe : fallback);
    }
}

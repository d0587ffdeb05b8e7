/*
 * Predicate for selectVariantWithFallback that says whether some hardware decoder for a variant's
 * codec accepts 1920x1080. It leans towards true: only when the probe ran, the codec maps to MIME
 * types and decoders reported capabilities, yet none accepts 1080p, does it return false.
 */
package app.playback.decoder;

import android.media.MediaCodecInfo;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class Supports1080pTrackPredicate extends Lambda implements Function1 {
    public static final Supports1080pTrackPredicate INSTANCE = new Supports1080pTrackPredicate();

    public Supports1080pTrackPredicate() {
        super(1);
    }

    public final Boolean invoke(JSONObject track) {
        Intrinsics.checkNotNullParameter(track, "track");
        HardwareCodecSupport hardwareCodecSupport = HardwareCodecSupport.INSTANCE;
        List<String> mimeTypes = hardwareCodecSupport.getMimeTypes(track);
        // Without a usable probe, 1080p is assumed to be supported
        if (!HardwareCodecSupport.probeOf(hardwareCodecSupport).getProbeAvailable() || mimeTypes.isEmpty()) {
            return Boolean.TRUE;
        }
        List<MediaCodecInfo.VideoCapabilities> listQueryCapabilitiesOf = HardwareCodecSupport.queryCapabilitiesOf(hardwareCodecSupport, mimeTypes);
        // No hardware decoder reported capabilities for these types, which still counts as
        // supported here.
        if (listQueryCapabilitiesOf.isEmpty()) {
            return Boolean.TRUE;
        }
        Iterator<MediaCodecInfo.VideoCapabilities> it = listQueryCapabilitiesOf.iterator();
        while (it.hasNext()) {
            MediaCodecInfo.VideoCapabilities videoCapabilities = it.next();
            HardwareCodecSupport support = HardwareCodecSupport.INSTANCE;
            Object result;
            try {
                result = Boolean.valueOf(videoCapabilities.isSizeSupported(1920, 1080));
            } catch (Throwable th) {
                result = null;
            }
            Boolean fallback = Boolean.FALSE;
            // An exception from isSizeSupported counts as false for this decoder and the loop
            // moves on to the next.
            if ((result == null)) {
                result = fallback;
            }
            // The first decoder that accepts 1920x1080 settles the answer.
            if (((Boolean) result).booleanValue()) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public Object invoke(Object o) {
        return invoke((JSONObject) o);
    }
}

/*
 * Turns getUnsupported4kReason into a boolean for selectVariantWithFallback: true exactly when a
 * reason exists, meaning the track is 4K, the probe ran, its codec is known, and no hardware
 * decoder accepts 3840x2160.
 */
package app.playback.decoder;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class Unsupported4kTrackPredicate extends Lambda implements Function1 {
    public static final Unsupported4kTrackPredicate INSTANCE = new Unsupported4kTrackPredicate();

    public Unsupported4kTrackPredicate() {
        super(1);
    }

    public final Boolean invoke(JSONObject track) {
        Intrinsics.checkNotNullParameter(track, "track");
        return Boolean.valueOf(HardwareCodecSupport.INSTANCE.getUnsupported4kReason(track) != null);
    }

    @Override
    public Object invoke(Object o) {
        return invoke((JSONObject) o);
    }
}

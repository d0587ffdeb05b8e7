/*
 * Classifies a variant as 1080p when its title plus desc contains "1080" or its quality is exactly
 * 1080; a title "1080p60" counts, while quality 1440 with no such text does not.
 */
package app.playback.decoder;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class Is1080pTrackPredicate extends Lambda implements Function1 {
    public static final Is1080pTrackPredicate INSTANCE = new Is1080pTrackPredicate();

    public Is1080pTrackPredicate() {
        super(1);
    }

    public final Boolean invoke(JSONObject candidate) {
        Intrinsics.checkNotNullParameter(candidate, "candidate");
        return Boolean.valueOf(StringsKt.contains(HardwareCodecSupport.titleAndDescOf(HardwareCodecSupport.INSTANCE, candidate), "1080", false) || candidate.optInt("quality", 0) == 1080);
    }

    @Override
    public Object invoke(Object o) {
        return invoke((JSONObject) o);
    }
}

/*
 * Decides whether the device can hardware-decode 4K video and, for a 4K track it cannot play,
 * swaps in a lower variant from the track's JSON. A lazily built probe lists the device's hardware
 * decoders once, queryCapabilities asks each of them for video capabilities per MIME type, and
 * supports4k tests 3840x2160 against each result. selectVariant hands two predicate objects to
 * selectVariantWithFallback, which keeps the track unless it is 4K and getUnsupported4kReason
 * yields a message, then prefers a non-VIP 1080p variant the decoders can handle. getMimeTypes
 * turns the track's codec string into the MIME types used for every capability query.
 */
package app.playback.decoder;

import android.media.MediaCodecInfo;

import app.locale.LocaleProvider;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HardwareCodecSupport {
    /**
     * Shared singleton; the predicate classes and the probe initializer all call back into this
     * instance.
     */
    public static final HardwareCodecSupport INSTANCE = new HardwareCodecSupport();

    /**
     * Lower-case name prefixes that mark a decoder as software when the platform flag is not used;
     * isHardwareDecoder tests them with startsWith on the trimmed, lower-cased name, so
     * "OMX.google.h264.decoder" matches "omx.google.".
     */
    public static final List<String> SOFTWARE_ONLY_CODEC_PREFIXES = CollectionsKt.listOf(new String[]{"omx.google.", "c2.android.", "omx.ffmpeg.", "omx.sec.avc.sw",
            "omx.sec.hevc.sw", "omx.sec.vp8.sw", "omx.sec.vp9.sw", "omx.qcom.video.decoder.avc.sw",
            "omx.qcom.video.decoder.hevc.sw", "omx.qti.video.decoder.avc.sw", "omx.qti.video.decoder.hevc.sw",
            "omx.mtk.video.decoder.sw", "omx.intel.sw_vd", "omx.ittiam.", "omx.vpx.sw", "av.decoder."});

    /**
     * The probe is built on the first getProbe call and the cached value is returned afterwards,
     * so the codec list is enumerated only once.
     */
    public static final Lazy probeLazy = LazyKt.lazy(DecoderProbeInitializer.INSTANCE);
    public static final int MAX_CAPABILITY_PROBES;

    static {
        MAX_CAPABILITY_PROBES = 8;
    }

    /**
     * Static bridges used by the predicate classes; each only delegates to the matching instance
     * method.
     */
    public static final List<MediaCodecInfo.VideoCapabilities> queryCapabilitiesOf(HardwareCodecSupport hardwareCodecSupport, List<String> mimeTypes) {
        return hardwareCodecSupport.queryCapabilities(mimeTypes);
    }

    public static final HardwareCodecProbe probeOf(HardwareCodecSupport hardwareCodecSupport) {
        return hardwareCodecSupport.getProbe();
    }

    public static final String titleAndDescOf(HardwareCodecSupport hardwareCodecSupport, JSONObject track) {
        return hardwareCodecSupport.getTitleAndDesc(track);
    }

    /**
     * Outcome of probing: probeAvailable is true when MediaCodecList reported at least one codec
     * of any kind, and decoders holds only those that passed isHardwareDecoder, so a probe can be
     * available with an empty decoder list.
     */
    public static final class HardwareCodecProbe {
        public final boolean probeAvailable;

        public final List<MediaCodecInfo> decoders;

        public HardwareCodecProbe(boolean probeAvailable, List<MediaCodecInfo> decoders) {
            Intrinsics.checkNotNullParameter(decoders, "decoders");
            this.probeAvailable = probeAvailable;
            this.decoders = decoders;
        }

        public final List<MediaCodecInfo> getDecoders() {
            return this.decoders;
        }

        public final boolean getProbeAvailable() {
            return this.probeAvailable;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof HardwareCodecProbe)) {
                return false;
            }
            HardwareCodecProbe hardwareCodecProbe = (HardwareCodecProbe) other;
            if (this.probeAvailable != hardwareCodecProbe.probeAvailable || !Intrinsics.areEqual(this.decoders, hardwareCodecProbe.decoders)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal probes hash alike.
            return (Boolean.hashCode(this.probeAvailable) * 31) + this.decoders.hashCode();
        }

        @Override
        public String toString() {
            return "HardwareCodecProbe(probeAvailable=" + this.probeAvailable + ", decoders=" + this.decoders + ")";
        }
    }

    /**
     * Loops over every MIME type and, for each, every hardware decoder, so the result is ordered
     * by type first, then decoder, and one decoder can appear once per type. Decoders that throw
     * for a type or report no video capabilities are skipped, and the list is empty when none
     * match.
     */
    public final List<MediaCodecInfo.VideoCapabilities> queryCapabilities(List<String> mimeTypes) {
        ArrayList<MediaCodecInfo.VideoCapabilities> arrayList = new ArrayList<>();
        for (String mimeType : mimeTypes) {
            for (MediaCodecInfo mediaCodecInfo : getProbe().getDecoders()) {
                Object result;
                try {
                    result = mediaCodecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();
                } catch (Throwable th) {
                    result = null;
                }
                // A thrown exception is turned into null here, the same as absent video
                // capabilities, so both cases just drop that decoder.
                MediaCodecInfo.VideoCapabilities videoCapabilities = (MediaCodecInfo.VideoCapabilities) ((result == null) ? null : result);
                if (videoCapabilities != null) {
                    arrayList.add(videoCapabilities);
                }
            }
        }
        return arrayList;
    }

    /**
     * Without an available probe the answer is true, so a device whose codec list could not be
     * read is not blocked; otherwise true needs at least one HEVC or AVC hardware decoder that
     * accepts 3840x2160.
     */
    public final boolean supports4kHardware() {
        if (!getProbe().getProbeAvailable()) {
            return true;
        }
        List<MediaCodecInfo.VideoCapabilities> listQueryCapabilities = queryCapabilities(CollectionsKt.listOf(new String[]{"video/hevc", "video/avc"}));
        // The probe worked but no hardware HEVC or AVC decoder reported video capabilities, which
        // counts as no 4K support.
        if ((listQueryCapabilities instanceof Collection) && listQueryCapabilities.isEmpty()) {
            return false;
        }
        Iterator<MediaCodecInfo.VideoCapabilities> it = listQueryCapabilities.iterator();
        while (it.hasNext()) {
            if (INSTANCE.supports4k(it.next())) {
                return true;
            }
        }
        return false;
    }

    public final HardwareCodecProbe getProbe() {
        return (HardwareCodecProbe) probeLazy.getValue();
    }

    /**
     * A track counts as 4K when title plus desc contains "4K" in any case, contains "2160", or its
     * "quality" field is at least 2160; for example quality 1080 with title "Movie 4k" is still
     * 4K.
     */
    public final boolean isTrack4k(JSONObject track) {
        Intrinsics.checkNotNullParameter(track, "track");
        String title_desc = getTitleAndDesc(track);
        return StringsKt.contains(title_desc, "4K", true) || StringsKt.contains(title_desc, "2160", false) || track.optInt("quality", 0) >= 2160;
    }

    /**
     * Encoders are never counted. On SDK 29 and later, when the platform flag is given it alone
     * decides; otherwise the name rules below apply.
     */
    public final boolean isHardwareDecoder(String codecName, boolean isEncoder, int sdkInt, Boolean hardwareAccelerated) {
        Intrinsics.checkNotNullParameter(codecName, "codecName");
        if (isEncoder) {
            return false;
        }
        if (sdkInt >= 29 && hardwareAccelerated != null) {
            return hardwareAccelerated.booleanValue();
        }
        String trimmed = StringsKt.trim(codecName).toString();
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        String lowerCase = trimmed.toLowerCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // A blank name is treated as software.
        if (lowerCase.length() == 0) {
            return false;
        }
        List<String> list = SOFTWARE_ONLY_CODEC_PREFIXES;
        if (!(list instanceof Collection) || !list.isEmpty()) {
            Iterator<String> it = list.iterator();
            while (it.hasNext()) {
                if (StringsKt.startsWith(lowerCase, it.next(), false)) {
                    return false;
                }
            }
        }
        // Beyond the prefixes, a name ending in ".sw" or containing ".sw." or ".software" is
        // software; "omx.vendor.avc.sw.decoder" is rejected while "omx.vendor.avc.decoder" is
        // accepted.
        return !StringsKt.endsWith(lowerCase, ".sw", false)
                && !StringsKt.contains(lowerCase, ".sw.", false)
                && !StringsKt.contains(lowerCase, ".software", false);
    }

    public final String getTitleAndDesc(JSONObject track) {
        // optString gives an empty string for missing keys, so a track with only a title yields
        // just the title after trimming, and one with neither yields an empty string.
        return StringsKt.trim(track.optString("title") + " " + track.optString("desc")).toString();
    }

    public final JSONObject selectVariant(JSONObject data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Production entry point, wiring the probe-based 4K and 1080p checks into the fallback
        // selection.
        return selectVariantWithFallback(data, Unsupported4kTrackPredicate.INSTANCE, Supports1080pTrackPredicate.INSTANCE);
    }

    /**
     * Any exception from isSizeSupported counts as no 4K support instead of propagating.
     */
    public final boolean supports4k(MediaCodecInfo.VideoCapabilities candidate) {
        Object result;
        try {
            result = Boolean.valueOf(candidate.isSizeSupported(3840, 2160));
        } catch (Throwable th) {
            result = null;
        }
        Boolean fallback = Boolean.FALSE;
        return ((Boolean) ((result == null) ? fallback : result)).booleanValue();
    }

    /**
     * Returns data itself whenever it declines to switch, and otherwise the merged result of data
     * and the chosen variant from VariantSelector.mergeTrack.
     */
    public final JSONObject selectVariantWithFallback(JSONObject data, Function1 isTrack4kUnsupported, Function1 supports1080p) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(isTrack4kUnsupported, "isTrack4kUnsupported");
        Intrinsics.checkNotNullParameter(supports1080p, "supports1080p");
        // Offline tracks are never switched.
        if (data.optBoolean("offline")) {
            return data;
        }
        JSONArray variants = data.optJSONArray("variants");
        if (variants == null) {
            return data;
        }
        // Entries of variants that are not JSON objects are dropped; with none left, data is
        // returned as is.
        Iterable indices = RangesKt.until(0, variants.length());
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            JSONObject variant = variants.optJSONObject(((IntIterator) it).nextInt());
            if (variant != null) {
                arrayList.add(variant);
            }
        }
        if (arrayList.isEmpty()) {
            return data;
        }
        Iterator<JSONObject> it2 = arrayList.iterator();
        JSONObject sameQuality;
        while (true) {
            if (!it2.hasNext()) {
                sameQuality = null;
                break;
            }
            sameQuality = it2.next();
            // The current variant is the first whose quality equals the track's own; optInt yields
            // 0 for a missing key, so a track and a variant both lacking quality match each other.
            // If none matches, the track itself is tested.
            if (sameQuality.optInt("quality") == data.optInt("quality")) {
                break;
            }
        }
        JSONObject current = sameQuality;
        if (current == null) {
            current = data;
        }
        // A switch happens only when the current variant is 4K and the predicate reports it
        // unsupported; through selectVariant that means getUnsupported4kReason returned a message.
        if (!isTrack4k(current) || !((Boolean) isTrack4kUnsupported.invoke(current)).booleanValue()) {
            return data;
        }
        ArrayList<JSONObject> arrayList2 = new ArrayList<>();
        for (JSONObject variant : arrayList) {
            // Candidates exclude variants that need VIP and any other 4K variant, so the fallback
            // is never another 4K stream.
            if (!variant.optBoolean("vip_required", false) && !INSTANCE.isTrack4k(variant)) {
                arrayList2.add(variant);
            }
        }
        if (arrayList2.isEmpty()) {
            return data;
        }
        // Preference order: first 1080p variant the decoders accept, then the first 1080p variant
        // at all, then the highest-scoring remaining variant.
        final Is1080pTrackPredicate is1080pTrackPredicate = Is1080pTrackPredicate.INSTANCE;
        Iterator<JSONObject> it3 = arrayList2.iterator();
        JSONObject supported1080p;
        while (true) {
            if (!it3.hasNext()) {
                supported1080p = null;
                break;
            }
            supported1080p = it3.next();
            if (is1080pTrackPredicate.invoke(supported1080p).booleanValue() && ((Boolean) supports1080p.invoke(supported1080p)).booleanValue()) {
                break;
            }
        }
        JSONObject selected = supported1080p;
        if (selected == null) {
            Iterator<JSONObject> it4 = arrayList2.iterator();
            JSONObject any1080p;
            while (true) {
                if (!it4.hasNext()) {
                    any1080p = null;
                    break;
                }
                any1080p = it4.next();
                if (is1080pTrackPredicate.invoke(any1080p).booleanValue()) {
                    break;
                }
            }
            selected = any1080p;
            if (selected == null) {
                // No 1080p variant: take the highest-scoring remaining one
                Iterator<JSONObject> it5 = arrayList2.iterator();
                JSONObject best = null;
                if (it5.hasNext()) {
                    best = it5.next();
                    if (it5.hasNext()) {
                        // Only a strictly higher score replaces the current best, so ties keep the
                        // earlier variant; the second argument tells the scorer whether the
                        // variant has a non-blank title or desc.
                        int bestScore = VariantScorer.INSTANCE.score(best, !StringsKt.isBlank(INSTANCE.getTitleAndDesc(best)));
                        do {
                            JSONObject next = it5.next();
                            int score = VariantScorer.INSTANCE.score(next, !StringsKt.isBlank(INSTANCE.getTitleAndDesc(next)));
                            if (bestScore < score) {
                                best = next;
                                bestScore = score;
                            }
                        } while (it5.hasNext());
                    }
                }
                selected = best;
                if (selected == null) {
                    return data;
                }
            }
        }
        return VariantSelector.INSTANCE.mergeTrack(data, selected);
    }

    /**
     * Returns null when the track is not 4K, the probe is unavailable, or the codec maps to no
     * MIME type; otherwise a message unless some hardware decoder accepts 3840x2160.
     */
    public final String getUnsupported4kReason(JSONObject track) {
        Intrinsics.checkNotNullParameter(track, "track");
        if (!isTrack4k(track) || !getProbe().getProbeAvailable()) {
            return null;
        }
        List<String> mimeTypes = getMimeTypes(track);
        if (mimeTypes.isEmpty()) {
            return null;
        }
        List<MediaCodecInfo.VideoCapabilities> listQueryCapabilities = queryCapabilities(mimeTypes);
        ArrayList<Boolean> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(listQueryCapabilities, 10));
        Iterator<MediaCodecInfo.VideoCapabilities> it = listQueryCapabilities.iterator();
        while (it.hasNext()) {
            arrayList.add(Boolean.valueOf(INSTANCE.supports4k(it.next())));
        }
        // Both flags are passed as true because the checks above already returned for the other
        // cases.
        return reasonFor4kUnsupported(true, true, arrayList);
    }

    public final String reasonFor4kUnsupported(boolean track4k, boolean probeAvailable, List<Boolean> capabilitiesSupport4k) {
        Intrinsics.checkNotNullParameter(capabilitiesSupport4k, "capabilitiesSupport4k");
        if (!track4k || !probeAvailable) {
            return null;
        }
        // An empty list falls through to the message, so having no decoder for the codec counts as
        // unsupported, unlike the 1080p predicate.
        if (!(capabilitiesSupport4k instanceof Collection) || !capabilitiesSupport4k.isEmpty()) {
            Iterator<Boolean> it = capabilitiesSupport4k.iterator();
            while (it.hasNext()) {
                if (it.next().booleanValue()) {
                    return null;
                }
            }
        }
        // The user-facing reason is the localized string LocaleProvider returns for this key.
        return LocaleProvider.getString("anime_4k_hardware_unsupported");
    }

    /**
     * Uses "vcodec", or "codec" when that is blank, then trims, lower-cases with the ROOT locale
     * and strips dots: "H.264" becomes "h264" and maps to video/avc. An empty value tries HEVC and
     * AVC; an unmatched one such as "avc1.64001f" (becoming "avc164001f") gives an empty list,
     * which callers take as no check.
     */
    public final List<String> getMimeTypes(JSONObject track) {
        Intrinsics.checkNotNullParameter(track, "track");
        String codec = track.optString("vcodec");
        if (StringsKt.isBlank(codec)) {
            codec = track.optString("codec");
        }
        Intrinsics.checkNotNullExpressionValue(codec, "ifBlank(...)");
        String trimmed = StringsKt.trim(codec).toString();
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        String lowerCase = trimmed.toLowerCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String normalized = StringsKt.replace(lowerCase, ".", "", false);
        switch (normalized) {
            case "":
                return CollectionsKt.listOf(new String[]{"video/hevc", "video/avc"});
            case "av1":
            case "av01":
                return CollectionsKt.listOf("video/av01");
            case "avc":
            case "avc1":
            case "h264":
                return CollectionsKt.listOf("video/avc");
            case "vp9":
                return CollectionsKt.listOf("video/x-vnd.on2.vp9");
            case "hev1":
            case "hevc":
            case "hvc1":
                return CollectionsKt.listOf("video/hevc");
            case "h265":
                return CollectionsKt.listOf("video/hevc");
            default:
                return CollectionsKt.emptyList();
        }
    }
}

/*
 * Small static helpers for the API layer. They map a Language to a code string, turn a JSON array
 * into a list of objects, and classify a region response as a RegionAccess value.
 */
package app.anime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.locale.Language;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiHelpersKt {
    public static final String languageCode(Language language) {
        Intrinsics.checkNotNullParameter(language, "language");
        // Every language other than ENGLISH maps to zh-Hant, not only Chinese ones.
        return language == Language.ENGLISH ? "en" : "zh-Hant";
    }

    public static final List<JSONObject> toJsonObjectList(JSONArray array) {
        try {
            // A null array yields an empty list rather than an error.
            if (array == null) {
                return CollectionsKt.emptyList();
            }
            IntRange rangeUntil = RangesKt.until(0, array.length());
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(rangeUntil, 10));
            Iterator<Integer> it = rangeUntil.iterator();
            while (it.hasNext()) {
                // getJSONObject throws JSONException for any element that is not an object, and
                // that exception escapes unchecked through rethrowUnchecked.
                arrayList.add(array.getJSONObject(((IntIterator) it).nextInt()));
            }
            return arrayList;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    public static final RegionAccess regionAccess(JSONObject region) {
        RegionAccess regionAccess;
        Intrinsics.checkNotNullParameter(region, "region");
        // allowed wins over any code. Without it, only the exact code region_denied gives Denied,
        // and a missing or different code gives Retry.
        if (region.optBoolean("allowed", false)) {
            return RegionAccess.Allowed;
        }
        if (Intrinsics.areEqual(region.optString("code"), "region_denied")) {
            regionAccess = RegionAccess.Denied;
        } else {
            regionAccess = RegionAccess.Retry;
        }
        return regionAccess;
    }

    // Rethrows a checked JSONException without declaring it, as Kotlin callers expect.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

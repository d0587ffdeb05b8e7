/*
 * Persists UserSettings and per-mode search history in the preferences file tv_cinema_prefs.
 * loadSettings rebuilds every field and falls back to a fixed default for any value it does not
 * recognise, so it always returns a complete object. saveSettings writes the same keys back in one
 * edit. Search history is a JSON array string under one key per ContentType, capped at 12 entries.
 * saveSearchKeyword reads it through loadSearchHistory before rewriting it.
 */
package app.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.text.StringsKt;

public final class SettingsRepository {
    public final SharedPreferences prefs;

    public SettingsRepository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        // Mode 0 is Context.MODE_PRIVATE. The application context is used so the repository holds
        // no reference to an activity.
        this.prefs = applicationContext.getSharedPreferences("tv_cinema_prefs", 0);
    }

    public final UserSettings loadSettings() {
        Object foundMode;
        Object foundArea;
        Object foundSize;
        String intlMarket;
        boolean match = false;
        Iterator it = DecoderMode.getEntries().iterator();
        while (true) {
            if (!it.hasNext()) {
                foundMode = null;
                break;
            }
            foundMode = it.next();
            DecoderMode candidate = (DecoderMode) foundMode;
            // The stored text is read again for each candidate. Decoder modes match on getKey(),
            // while areas and sizes below match on name(), so the two encodings must not be mixed
            // up.
            Object stored = this.prefs.getString("decoder_mode", "");
            if (Intrinsics.areEqual(candidate.getKey(), stored)) {
                break;
            }
        }
        DecoderMode storedMode = (DecoderMode) foundMode;
        if (storedMode == null) {
            // When no entry's key matches the stored text, foundMode stays null and AUTO_HARDWARE
            // is used.
            storedMode = DecoderMode.AUTO_HARDWARE;
        }
        DecoderMode decoderMode = storedMode;
        Iterator iterator = DanmakuArea.getEntries().iterator();
        while (true) {
            if (iterator.hasNext()) {
                foundArea = iterator.next();
                DanmakuArea candidateArea = (DanmakuArea) foundArea;
                Object storedArea = this.prefs.getString("danmaku_area", "");
                if (Intrinsics.areEqual(candidateArea.name(), storedArea)) {
                    break;
                }
            } else {
                foundArea = null;
                break;
            }
        }
        DanmakuArea area = (DanmakuArea) foundArea;
        if (area == null) {
            // In the same way, an unmatched area gives HALF and an unmatched size below gives
            // MEDIUM.
            area = DanmakuArea.HALF;
        }
        Iterator iterator2 = DanmakuSize.getEntries().iterator();
        while (true) {
            if (iterator2.hasNext()) {
                foundSize = iterator2.next();
                DanmakuSize candidateSize = (DanmakuSize) foundSize;
                Object storedSize = this.prefs.getString("danmaku_size", "");
                if (Intrinsics.areEqual(candidateSize.name(), storedSize)) {
                    break;
                }
            } else {
                foundSize = null;
                break;
            }
        }
        DanmakuSize fontSize = (DanmakuSize) foundSize;
        if (fontSize == null) {
            fontSize = DanmakuSize.MEDIUM;
        }
        int opacity = this.prefs.getInt("danmaku_opacity", 85);
        Collection allowedOpacity = SetsKt.setOf(new Integer[]{25, 50, 75, 85, 100});
        // Only the five listed percentages are kept. A stored 60 becomes 85, while 50 stays 50.
        if (!allowedOpacity.contains(Integer.valueOf(opacity))) {
            opacity = 85;
        }
        boolean autoNext = this.prefs.getBoolean("auto_next", true);
        DanmakuSettings danmaku = new DanmakuSettings(this.prefs.getBoolean("danmaku_enabled", true), opacity, area, fontSize);
        String storedMarket = this.prefs.getString("intl_market", "TW");
        if (storedMarket == null) {
            storedMarket = "";
        }
        String trimmedMarket = StringsKt.trim(storedMarket).toString();
        // Locale.ROOT makes the upper-casing independent of the device language. Any value that
        // then fails the pattern test falls back to TW.
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String normalized = trimmedMarket.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(normalized, "toUpperCase(...)");
        // 市場代碼須為兩個大寫英文字母
        if (new Regex("[A-Z]{2}").matches(normalized)) {
            match = true;
        }
        String validMarket = match ? normalized : null;
        if (validMarket == null) {
            intlMarket = "TW";
        } else {
            intlMarket = validMarket;
        }
        String storedLocale = this.prefs.getString("intl_locale", "zh-Hant");
        if (storedLocale == null) {
            storedLocale = "";
        }
        // zh-Hant is used when StringsKt.s holds for the stored text. Otherwise the stored locale is
        // returned as it is, without any format check.
        String intlLocale = StringsKt.isBlank(storedLocale) ? "zh-Hant" : storedLocale;
        return new UserSettings(decoderMode, autoNext, danmaku, intlMarket, intlLocale);
    }

    public final void saveSettings(UserSettings settings) {
        Intrinsics.checkNotNullParameter(settings, "settings");
        // Removes quality_pref and skip_intro_outro in the same edit as the writes. Keys and
        // encodings (getKey for decoder mode, name for area and size) must stay in step with
        // loadSettings, or saved values read back as defaults.
        this.prefs.edit().remove("quality_pref").remove("skip_intro_outro").putString("decoder_mode", settings.getDecoderMode().getKey()).putBoolean("auto_next", settings.isAutoNext()).putBoolean("danmaku_enabled", settings.getDanmaku().isEnabled()).putInt("danmaku_opacity", settings.getDanmaku().getOpacityPercent()).putString("danmaku_area", settings.getDanmaku().getArea().name()).putString("danmaku_size", settings.getDanmaku().getFontSize().name()).putString("intl_market", settings.getIntlMarket()).putString("intl_locale", settings.getIntlLocale()).apply();
    }

    public final List<String> loadSearchHistory(ContentType mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        // One key per content type, so each mode keeps its own history. The default [] gives an
        // empty array.
        String storage = this.prefs.getString("search_history_" + mode.getKey(), "[]");
        if (storage == null) {
            storage = "";
        }
        String raw = storage;
        Object parsed;
        try {
            parsed = new JSONArray(raw);
        } catch (Throwable e) {
            parsed = null;
        }
        if ((parsed == null)) {
            parsed = null;
        }
        JSONArray array = (JSONArray) parsed;
        // A null array returns CollectionsKt.emptyList() and nothing further is read.
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        Iterable indices = RangesKt.until(0, array.length());
        Collection entries = new ArrayList();
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            // optString yields text for any element type, so non-string entries are kept in their
            // string form. Entries that end up with length 0 are dropped.
            String item = array.optString(((IntIterator) iterator).nextInt());
            Intrinsics.checkNotNullExpressionValue(item, "optString(...)");
            String trimmedItem = StringsKt.trim(item).toString();
            Object entry = (trimmedItem.length() > 0 ? trimmedItem : null);
            if (entry != null) {
                entries.add(entry);
            }
        }
        // 搜尋紀錄最多 12 筆
        return CollectionsKt.take(CollectionsKt.distinct(entries), 12);
    }

    public final List<String> saveSearchKeyword(ContentType mode, String keyword) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        String clean = StringsKt.trim(keyword).toString();
        // A keyword that is empty after StringsKt.H0 writes nothing and returns the current history.
        if (clean.length() == 0) {
            return loadSearchHistory(mode);
        }
        List items = CollectionsKt.listOf(clean);
        Iterable history = loadSearchHistory(mode);
        Collection others = new ArrayList();
        for (Object element : history) {
            String it = (String) element;
            // Earlier entries for which StringsKt.equals(it, clean, true) holds are left out of others. items
            // holds only clean.
            if (!StringsKt.equals(it, clean, true)) {
                others.add(element);
            }
        }
        // The capped list of at most 12 is written back as a JSON array under the same key and
        // also returned, so the caller gets exactly what was stored.
        List trimmed = CollectionsKt.take(CollectionsKt.plus(items, others), 12);
        JSONArray array = new JSONArray();
        Iterator iterator = trimmed.iterator();
        while (iterator.hasNext()) {
            array.put((String) iterator.next());
        }
        this.prefs.edit().putString("search_history_" + mode.getKey(), array.toString()).apply();
        return (List) trimmed;
    }

    public final void clearSearchHistory(ContentType mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        // Removing the key makes the next load fall back to the [] default.
        this.prefs.edit().remove("search_history_" + mode.getKey()).apply();
    }
}

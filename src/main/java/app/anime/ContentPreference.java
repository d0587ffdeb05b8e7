/*
 * Holds an edition, market, locale and content locale, parses them from a pipe-separated stored
 * string, and decides whether the combination is allowed. The Companion's parse splits the string,
 * checks the version tag against the part count, builds an instance, then runs isValidPreference.
 * isValidPreference in turn relies on isSupportedMarket and on ContentScope's locale list. A null
 * input yields the all-default instance instead of an error.
 */
package app.anime;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ContentPreference {
    public final String edition;
    public final String market;
    public final String locale;
    public final String contentLocale;
    public static final ContentPreference.Companion companion = new ContentPreference.Companion();

    public ContentPreference(String edition, String market, String locale, String contentLocale) {
        super();
        Intrinsics.checkNotNullParameter(edition, "edition");
        Intrinsics.checkNotNullParameter(market, "market");
        Intrinsics.checkNotNullParameter(locale, "locale");
        Intrinsics.checkNotNullParameter(contentLocale, "contentLocale");
        this.edition = edition;
        this.market = market;
        this.locale = locale;
        this.contentLocale = contentLocale;
    }

    public final String getEdition() {
        return this.edition;
    }

    public final String getLocale() {
        return this.locale;
    }

    /**
     * market is checked against [A-Z]{2} and locale must be "zh-Hant" or "en": market "TW" with
     * locale "zh-Hant" passes, while market "tw" or locale "fr" fails.
     */
    public final boolean isSupportedMarket() {
        return (new Regex("[A-Z]{2}")).matches(this.market) && CollectionsKt.listOf(new String[]{"zh-Hant", "en"}).contains(this.locale);
    }

    /**
     * An empty contentLocale is always accepted, and market and locale may both be empty only for
     * mainland. So ("mainland","","","") passes, ("international","","","") fails, and
     * ("international","US","en","") passes through isSupportedMarket.
     */
    public final boolean isValidPreference() {
        return CollectionsKt.listOf(new String[]{"mainland", "international"}).contains(this.edition) && (this.contentLocale.length() == 0 || ContentScope.Companion.getSupportedLocales().contains(this.contentLocale)) && ((this.market.length() == 0 && this.locale.length() == 0 && Intrinsics.areEqual(this.edition, "mainland")) || this.isSupportedMarket());
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ContentPreference)) {
            return false;
        } else {
            ContentPreference that = (ContentPreference)other;
            if (!Intrinsics.areEqual(this.edition, that.edition)) {
                return false;
            } else if (!Intrinsics.areEqual(this.market, that.market)) {
                return false;
            } else if (!Intrinsics.areEqual(this.locale, that.locale)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.contentLocale, that.contentLocale);
            }
        }
    }

    public int hashCode() {
        int result = this.edition.hashCode();
        // Folds the same four fields that equals compares, in order, with multiplier 31.
        result = (result * 31 + this.market.hashCode()) * 31 + this.locale.hashCode();
        return result * 31 + this.contentLocale.hashCode();
    }

    public String toString() {
        String edition = this.edition;
        String market = this.market;
        String locale = this.locale;
        String contentLocale = this.contentLocale;
        return "ContentPreference(edition=" + edition + ", market=" + market + ", locale=" + locale + ", contentLocale=" + contentLocale + ")";
    }

    /** Construtor com valores padrão: cada bit de mask troca o parâmetro correspondente pelo seu padrão. */
    public ContentPreference(String edition, String market, String locale, String contentLocale, int mask, DefaultConstructorMarker marker) {
        this(
                (mask & 1) != 0 ? "mainland" : edition,
                (mask & 2) != 0 ? "" : market,
                (mask & 4) != 0 ? "" : locale,
                (mask & 8) != 0 ? "" : contentLocale
        );
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ContentPreference parse(String raw) {
            if (raw == null) {
                // Mask 15 sets all four default bits, giving edition "mainland" and three empty
                // strings; this default skips isValidPreference.
                return new ContentPreference(null, null, null, null, 15, (DefaultConstructorMarker)null);
            } else {
                List parts = StringsKt.split((CharSequence)raw, new char[]{'|'}, false, 0);
                // Formatos aceitos: "1|edition|market|locale" e "2|edition|market|locale|contentLocale"
                if ((parts.size() != 4 || !Intrinsics.areEqual(parts.get(0), "1")) && (parts.size() != 5 || !Intrinsics.areEqual(parts.get(0), "2"))) {
                    throw new IllegalArgumentException("Invalid content preferences");
                } else {
                    // Index 4 is read only when the CollectionsKt.getLastIndex guard allows it; otherwise contentLocale
                    // is empty.
                    ContentPreference preference = new ContentPreference(
                            (String) parts.get(1),
                            (String) parts.get(2),
                            (String) parts.get(3),
                            (String) (4 <= CollectionsKt.getLastIndex(parts) ? parts.get(4) : "")
                    );
                    if (!preference.isValidPreference()) {
                        // Well-formed strings with a disallowed combination end here, with a
                        // message distinct from the bad-format case.
                        throw new IllegalArgumentException("Failed requirement.");
                    } else {
                        return preference;
                    }
                }
            }
        }
    }
}

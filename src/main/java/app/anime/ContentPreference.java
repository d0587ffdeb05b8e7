/*
 * Holds an edition, market, locale and content locale, parses them from a pipe-separated stored
 * string, and decides whether the combination is allowed. The Companion's parse splits the string,
 * checks the version tag against the part count, builds an instance, then runs isValidPreference.
 * isValidPreference in turn relies on isSupportedMarket and on ContentScope's locale list. A null
 * input yields the all-default instance instead of an error.
 */
package app.anime;

import java.util.List;

import e3.r_2;
import r3.g_2;
import r3.o_2;
import z3.i_2;
import z3.u_2;

public final class ContentPreference {
    public final String edition;
    public final String market;
    public final String locale;
    public final String contentLocale;
    public static final ContentPreference.Companion companion = new ContentPreference.Companion();

    public ContentPreference(String edition, String market, String locale, String contentLocale) {
        super();
        o_2.e(edition, "edition");
        o_2.e(market, "market");
        o_2.e(locale, "locale");
        o_2.e(contentLocale, "contentLocale");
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
        return (new i_2("[A-Z]{2}")).e(this.market) && r_2.o(new String[]{"zh-Hant", "en"}).contains(this.locale);
    }

    /**
     * An empty contentLocale is always accepted, and market and locale may both be empty only for
     * mainland. So ("mainland","","","") passes, ("international","","","") fails, and
     * ("international","US","en","") passes through isSupportedMarket.
     */
    public final boolean isValidPreference() {
        return r_2.o(new String[]{"mainland", "international"}).contains(this.edition) && (this.contentLocale.length() == 0 || ContentScope.Companion.getSupportedLocales().contains(this.contentLocale)) && ((this.market.length() == 0 && this.locale.length() == 0 && o_2.a(this.edition, "mainland")) || this.isSupportedMarket());
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ContentPreference)) {
            return false;
        } else {
            ContentPreference that = (ContentPreference)other;
            if (!o_2.a(this.edition, that.edition)) {
                return false;
            } else if (!o_2.a(this.market, that.market)) {
                return false;
            } else if (!o_2.a(this.locale, that.locale)) {
                return false;
            } else {
                return o_2.a(this.contentLocale, that.contentLocale);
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
    public ContentPreference(String edition, String market, String locale, String contentLocale, int mask, g_2 marker) {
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

        public Companion(g_2 marker) {
            this();
        }

        public final ContentPreference parse(String raw) {
            if (raw == null) {
                // Mask 15 sets all four default bits, giving edition "mainland" and three empty
                // strings; this default skips isValidPreference.
                return new ContentPreference(null, null, null, null, 15, (g_2)null);
            } else {
                List parts = u_2.r0((CharSequence)raw, new char[]{'|'}, false, 0, 6, (Object)null);
                // Formatos aceitos: "1|edition|market|locale" e "2|edition|market|locale|contentLocale"
                if ((parts.size() != 4 || !o_2.a(parts.get(0), "1")) && (parts.size() != 5 || !o_2.a(parts.get(0), "2"))) {
                    throw new IllegalArgumentException("Invalid content preferences");
                } else {
                    // Index 4 is read only when the r_2.n guard allows it; otherwise contentLocale
                    // is empty.
                    ContentPreference preference = new ContentPreference(
                            (String) parts.get(1),
                            (String) parts.get(2),
                            (String) parts.get(3),
                            (String) (4 <= r_2.n(parts) ? parts.get(4) : "")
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

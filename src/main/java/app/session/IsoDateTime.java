/*
 * Converts between epoch instants and ISO-8601 text and answers calendar questions, all on the
 * proleptic Gregorian calendar. parseOffsetDateTime matches text against isoPattern and checks
 * every field. It turns the civil date into a day count with daysFromCivil and subtracts the
 * offset, giving UTC seconds plus a millisecond part; parseMillis and parseSeconds only wrap that
 * pair. formatIso8601 goes the other way through a UTC GregorianCalendar, and isoDayOfWeek
 * resolves a zone with resolveZone before reading the weekday. The static entry points reach the
 * instance helpers through the stateless INSTANCE singleton.
 */
package app.session;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class IsoDateTime {
    public static final IsoDateTime INSTANCE = new IsoDateTime();
    /**
     * Groups 1-5 are year, month, day, hour and minute; 6 is optional seconds and 7 an optional
     * 1-9 digit fraction that can only follow seconds; 8 is the whole offset, either Z or a sign
     * (group 9), hours (10), minutes (11) and optional seconds (12). Digits are matched by count
     * only, so value ranges are checked after matching.
     */
    public static final Regex isoPattern = new Regex("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?(Z|([+-])(\\d{2}):(\\d{2})(?::(\\d{2}))?)$");
    public static final int DEFAULT_OFFSET_HOURS = 8;

    public static final int isoDayOfWeek(String zoneId, long epochMillis) {
        Intrinsics.checkNotNullParameter(zoneId, "zoneId");
        GregorianCalendar calendar = new GregorianCalendar(INSTANCE.resolveZone(zoneId), Locale.US);
        // Moving the Julian-Gregorian cutover to the earliest possible instant makes the calendar
        // purely proleptic Gregorian, in line with daysFromCivil for very old instants.
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        calendar.setTimeInMillis(epochMillis);
        // Field 7 is Calendar.DAY_OF_WEEK, which counts 1 for Sunday through 7 for Saturday; the
        // switch shifts it to ISO numbering, where Monday is 1 and Sunday is 7.
        switch (calendar.get(7)) {
            case 1:
                return 7;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            default:
                return 7;
        }
    }

    /**
     * Kotlin default-argument bridge: mask bit 1 substitutes the Asia/Shanghai zone and bit 2 the
     * current time, so a mask of 3 asks for the current weekday in that zone.
     */
    public static int isoDayOfWeek$default(String zoneId, long epochMillis, int mask, Object marker) {
        if ((mask & 1) != 0) {
            zoneId = "Asia/Shanghai";
        }
        if ((mask & 2) != 0) {
            epochMillis = System.currentTimeMillis();
        }
        return isoDayOfWeek(zoneId, epochMillis);
    }

    public static final String formatIso8601(long epochMillis) {
        // floorDiv rather than plain division keeps the remainder in 0..999 for instants before
        // the epoch: -1 ms gives -1 seconds and a remainder of 999, not 0 and -1.
        int millisRemainder = (int) (epochMillis - (INSTANCE.floorDiv(epochMillis, 1000L) * 1000));
        long epochSeconds = INSTANCE.floorDiv(epochMillis, 1000L);
        GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        gregorianCalendar.setGregorianChange(new Date(Long.MIN_VALUE));
        // Only whole seconds are set on the calendar; the milliseconds are appended separately
        // below.
        gregorianCalendar.setTimeInMillis(epochSeconds * 1000);
        // Calendar fields 1, 2, 5, 11, 12 and 13 are year, zero-based month (hence the +1), day of
        // month, 24-hour hour, minute and second.
        String base = String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(gregorianCalendar.get(1)), Integer.valueOf(gregorianCalendar.get(2) + 1), Integer.valueOf(gregorianCalendar.get(5)), Integer.valueOf(gregorianCalendar.get(11)), Integer.valueOf(gregorianCalendar.get(12)), Integer.valueOf(gregorianCalendar.get(13))}, 6));
        Intrinsics.checkNotNullExpressionValue(base, "format(...)");
        // Whole seconds print with no fraction; otherwise exactly three digits are written, so 5
        // ms becomes .005Z.
        if (millisRemainder == 0) {
            return base + "Z";
        }
        String strFormat = String.format(Locale.US, "%s.%03dZ", Arrays.copyOf(new Object[]{base, Integer.valueOf(millisRemainder)}, 2));
        Intrinsics.checkNotNullExpressionValue(strFormat, "format(...)");
        return strFormat;
    }

    public static final long parseMillis(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Pair<Long, Integer> parsed = INSTANCE.parseOffsetDateTime(text);
        // The second element holds milliseconds, so the result is seconds times 1000 plus that
        // part; the checked multiply and add throw ArithmeticException instead of wrapping for
        // years far from the epoch.
        return CheckedMath.addExact(CheckedMath.multiplyExact(parsed.getFirst().longValue(), 1000L), parsed.getSecond().intValue());
    }

    public static final long parseSeconds(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        return INSTANCE.parseOffsetDateTime(text).getFirst().longValue();
    }

    // Days since 1970-01-01 for a proleptic Gregorian date.
    public final long daysFromCivil(int year, int month, int day) {
        // Counting years from March puts February at the end of the year, so a leap day never
        // shifts the month offsets; January and February count as part of the previous year.
        long adjustedYear = month <= 2 ? year - 1 : year;
        // Rounds the 400-year era toward negative infinity so negative years fall into the right
        // era, which keeps yearOfEra in 0..399.
        long eraBase = adjustedYear >= 0 ? adjustedYear / 400 : (adjustedYear - 399) / 400;
        Long.signum(eraBase);
        long yearOfEra = adjustedYear - (400 * eraBase);
        // Months become 0 for March through 11 for February, and (153*m+2)/5 gives the days before
        // each month in that order: m=1 (April) yields 31 and m=11 (February) yields 337.
        long monthOfYear = month > 2 ? (long) (month - 3) : (long) (month + 9);
        // 146097 is the number of days in a 400-year Gregorian cycle, and subtracting 719468 moves
        // the count so the epoch day comes out as 0.
        return eraBase * 146097
                + ((((365 * yearOfEra) + (yearOfEra / 4)) - (yearOfEra / 100))
                        + (((monthOfYear * 153) + 2) / 5) + (day - 1)) - 719468;
    }

    /**
     * Returns 0 for a month outside 1..12; parseOffsetDateTime rejects such a month before calling
     * this, so that value never reaches its day check.
     */
    public final int daysInMonth(int year, int month) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 2:
                return isLeapYear(year) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 0;
        }
    }

    public final long floorDiv(long dividend, long divisor) {
        long result = dividend / divisor;
        // Java division truncates toward zero, so when the operands have opposite signs and the
        // division is inexact the quotient is lowered by one: -7 / 2 truncates to -3 and is
        // corrected to -4.
        return (dividend ^ divisor) >= 0 || divisor * result == dividend ? result : result - 1;
    }

    public final boolean isLeapYear(int year) {
        // Every fourth year is a leap year except centuries not divisible by 400, so year 100 is
        // not and year 400 is.
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    public final Pair<Long, Integer> parseOffsetDateTime(String text) {
        MatchResult match = isoPattern.matchEntire(text);
        if (match == null) {
            // The whole string must match, so a trailing space, a lowercase t or z, or a missing
            // offset all fail here.
            throw new IllegalArgumentException("Invalid ISO-8601 offset date-time: " + text);
        }
        int year = Integer.parseInt((String) match.getGroupValues().get(1));
        int month = Integer.parseInt((String) match.getGroupValues().get(2));
        int day = Integer.parseInt((String) match.getGroupValues().get(3));
        int hour = Integer.parseInt((String) match.getGroupValues().get(4));
        int minute = Integer.parseInt((String) match.getGroupValues().get(5));
        Object secondGroup = match.getGroupValues().get(6);
        CharSequence secondText = (String) secondGroup;
        int nanos = 0;
        // Kotlin reports an unmatched optional group as an empty string, so absent seconds are
        // turned into null and default to 0.
        if (secondText.length() <= 0) {
            secondGroup = null;
        }
        String secondString = (String) secondGroup;
        int second = secondString != null ? Integer.parseInt(secondString) : 0;
        String fraction = (String) match.getGroupValues().get(7);
        String offset = (String) match.getGroupValues().get(8);
        if (!(1 <= month && month < 13)) {
            throw new IllegalArgumentException("Invalid month: " + month);
        }
        // Checked against the month's real length, so day 29 in month 2 passes only in a leap year
        // and day 31 fails in month 4.
        boolean dayInRange = 1 <= day && day <= daysInMonth(year, month);
        if (!dayInRange) {
            throw new IllegalArgumentException("Invalid day " + day + " for " + year + "-" + month);
        }
        if (!(hour >= 0 && hour < 24)) {
            throw new IllegalArgumentException("Invalid hour: " + hour);
        }
        if (!(minute >= 0 && minute < 60)) {
            throw new IllegalArgumentException("Invalid minute: " + minute);
        }
        // A leap second written as 60 is rejected.
        if (!(second >= 0 && second < 60)) {
            throw new IllegalArgumentException("Invalid second: " + second);
        }
        long offsetSeconds = 0;
        if (!Intrinsics.areEqual(offset, "Z")) {
            long sign = Intrinsics.areEqual(match.getGroupValues().get(9), "+") ? 1L : -1L;
            int offH = Integer.parseInt((String) match.getGroupValues().get(10));
            int offM = Integer.parseInt((String) match.getGroupValues().get(11));
            Object offS = match.getGroupValues().get(12);
            String offSecondText = (String) offS;
            String offSecondOrNull = offSecondText.length() <= 0 ? null : offSecondText;
            String offSecondValue = offSecondOrNull;
            int offSec = offSecondValue != null ? Integer.parseInt(offSecondValue) : 0;
            // Offset hours above 18 fail here, and the combined magnitude is then capped at 64800
            // seconds (18 hours), so +18:00 passes and +18:00:01 fails.
            if (!(offH >= 0 && offH < 19 && offM >= 0 && offM < 60 && offSec >= 0 && offSec < 60)) {
                throw new IllegalArgumentException("Invalid timezone offset: " + offset);
            }
            long offsetMagnitude = (offH * 3600L) + (offM * 60L) + offSec;
            if (offsetMagnitude > 64800) {
                throw new IllegalArgumentException("Timezone offset out of range: " + offset);
            }
            offsetSeconds = sign * offsetMagnitude;
        }
        // Only the first three fraction digits are kept, as milliseconds: .123456789 gives 123 and
        // shorter fractions are right-padded, so .5 becomes 500; nothing is rounded.
        if (fraction.length() != 0) {
            if (fraction.length() >= 3) {
                nanos = Integer.parseInt(fraction.substring(0, 3));
            } else {
                String padded = StringsKt.padEnd(fraction, 3, '0');
                nanos = Integer.parseInt(padded);
            }
        }
        // Subtracting the offset converts local wall time to UTC: +05:30 is 19800 seconds, so
        // 12:00 local maps to 06:30 UTC.
        long totalSeconds = daysFromCivil(year, month, day) * 86400
                + (hour * 3600)
                + (minute * 60)
                + second
                - offsetSeconds;
        return TuplesKt.to(totalSeconds, nanos);
    }

    public final TimeZone resolveZone(String zoneId) {
        // These three ids go straight to UTC without a lookup.
        if (zoneId.equals("Z") || zoneId.equals("GMT") || zoneId.equals("UTC")) {
            TimeZone timeZoneResolved = TimeZone.getTimeZone("UTC");
            Intrinsics.checkNotNullExpressionValue(timeZoneResolved, "getTimeZone(...)");
            return timeZoneResolved;
        }
        TimeZone timeZone = TimeZone.getTimeZone(zoneId);
        // An unknown zone id resolves to GMT; fall back to a fixed +08:00 offset for Shanghai.
        if (Intrinsics.areEqual(zoneId, "Asia/Shanghai") && Intrinsics.areEqual(timeZone.getID(), "GMT")) {
            TimeZone fallbackZone = TimeZone.getTimeZone("GMT+08:00");
            Intrinsics.checkNotNullExpressionValue(fallbackZone, "getTimeZone(...)");
            return fallbackZone;
        }
        Intrinsics.checkNotNull(timeZone);
        return timeZone;
    }
}

/*
 * Tests IsoDateTime: parsing offset date-times to epoch milliseconds or seconds, rejecting
 * malformed or impossible input, formatting in UTC, and numbering weekdays the ISO way in a given
 * zone. Expected values are computed with java.time.Instant.
 */
package app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.Instant

class IsoDateTimeTest {
    /**
     * Gives the epoch milliseconds of a UTC instant, used as the reference value.
     */
    private fun ms(utc: String) = Instant.parse(utc).toEpochMilli()

    @Test
    fun offsetTimesAreParsedToUtcWithMillisecondFractions() {
        assertEquals(0L, IsoDateTime.parseMillis("1970-01-01T00:00:00Z"))
        // 12:00:00.5 at +05:30 is 06:30:00.500 UTC, so one fraction digit counts as 500 ms.
        assertEquals(ms("2024-02-29T06:30:00.500Z"), IsoDateTime.parseMillis("2024-02-29T12:00:00.5+05:30"))
        // A nine-digit fraction yields 123 ms, and a -01:00 offset makes the UTC time one hour
        // later.
        assertEquals(ms("2000-03-01T01:00:00.123Z"), IsoDateTime.parseMillis("2000-03-01T00:00:00.123456789-01:00"))
        assertEquals(ms("1969-12-31T23:59:59.999Z"), IsoDateTime.parseMillis("1969-12-31T23:59:59.999Z"))
        // Seconds may be left out, an offset of +18:00 is allowed, and dates before 1970 give
        // negative results.
        assertEquals(ms("1600-01-01T00:00:00Z") / 1000, IsoDateTime.parseSeconds("1600-01-01T18:00+18:00"))
        // An offset may have a seconds part: +02:00:30 subtracts 2 h 0 min 30 s.
        assertEquals(ms("2023-12-31T21:59:30Z") / 1000, IsoDateTime.parseSeconds("2024-01-01T00:00:00+02:00:30"))
    }

    @Test
    fun impossibleDatesTimesAndOffsetsAreRejected() {
        // These are rejected in order: Feb 29 in a non-leap year and in the century year 1900,
        // April 31, months 13 and 0, hour 24, minute 60, second 60, offsets past 18 h, a lowercase
        // t, no offset, a fraction without seconds, and a trailing space.
        for (text in listOf("2023-02-29T00:00Z", "1900-02-29T00:00Z", "2024-04-31T00:00Z", "2024-13-01T00:00Z",
                "2024-00-10T00:00Z", "2024-01-01T24:00Z", "2024-01-01T00:60Z", "2024-01-01T00:00:60Z",
                "2024-01-01T00:00+18:00:01", "2024-01-01T00:00+19:00", "2024-01-01t00:00Z", "2024-01-01T00:00",
                "2024-01-01T00:00.5Z", "2024-01-01T00:00Z ")) {
            assertThrows(text, IllegalArgumentException::class.java) { IsoDateTime.parseMillis(text) }
        }
    }

    @Test
    fun formattingWritesUtcWithMillisOnlyWhenPresentAndParsesBack() {
        // The fraction is left out at whole seconds and otherwise written as three digits, so 5 ms
        // becomes .005. -1 ms is the last millisecond of 1969.
        assertEquals("1970-01-01T00:00:00Z", IsoDateTime.formatIso8601(0))
        assertEquals("1970-01-01T00:00:00.005Z", IsoDateTime.formatIso8601(5))
        assertEquals("1969-12-31T23:59:59.999Z", IsoDateTime.formatIso8601(-1))
        // The round trip covers a negative time, a leap day with .010, and a date before 1970.
        for (t in listOf(-1L, ms("2024-02-29T23:59:59.010Z"), ms("1600-03-01T00:00:00Z"))) {
            assertEquals(t, IsoDateTime.parseMillis(IsoDateTime.formatIso8601(t)))
        }
    }

    @Test
    fun weekdaysAreIsoNumberedInTheGivenZone() {
        // Epoch 0 fell on a Thursday, which is ISO day 4.
        assertEquals(4, IsoDateTime.isoDayOfWeek("UTC", 0))
        val sundayEvening = ms("1970-01-04T16:00:00Z")
        // 16:00 UTC on a Sunday is already Monday 00:00 in Asia/Shanghai at UTC+8, so the zone
        // decides the day.
        assertEquals(7, IsoDateTime.isoDayOfWeek("Z", sundayEvening))
        assertEquals(1, IsoDateTime.isoDayOfWeek("Asia/Shanghai", sundayEvening))
    }
}

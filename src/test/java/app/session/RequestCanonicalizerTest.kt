/*
 * Shows how RequestCanonicalizer.build adds marker lines after the wrapped string, in a fixed
 * order. The signature marker appears for version 1, and the device marker with the fingerprint
 * appears when the fingerprint is non-empty. Of the values tried, only android_tv adds the
 * platform marker and platform line.
 */
package app.session

import org.junit.Assert.assertEquals
import org.junit.Test

class RequestCanonicalizerTest {
    @Test
    fun markersFollowTheWrappedStringInFixedOrderAndOnlyWhenClaimed() {
        assertEquals("W\nrequest-signature-v1\ndevice-fingerprint-v1\nabc\nclient-platform-v1\nandroid_tv",
            RequestCanonicalizer.build("W", 1, "abc", "android_tv"))
        assertEquals("W", RequestCanonicalizer.build("W", 0, "", "android"))
        assertEquals("W\ndevice-fingerprint-v1\nabc", RequestCanonicalizer.build("W", 2, "abc", "tv"))
        // The platform value is trimmed before the check, and an empty fingerprint leaves out its
        // marker.
        assertEquals("W\nrequest-signature-v1\nclient-platform-v1\nandroid_tv", RequestCanonicalizer.build("W", 1, "", " android_tv\n"))
    }
}

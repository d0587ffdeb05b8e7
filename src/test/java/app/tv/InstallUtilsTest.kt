package app.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class InstallUtilsTest {
    @Test
    fun sixtyFourBitArmWinsThenThirtyTwoBitThenUniversal() {
        assertEquals("arm64-v8a", InstallUtils.selectAbi(arrayOf("armeabi-v7a", " ARM64-V8A ")))
        assertEquals("arm64-v8a", InstallUtils.selectAbi(arrayOf("x86", "aarch64")))
        assertEquals("armeabi-v7a", InstallUtils.selectAbi(arrayOf("x86", "armv7")))
        assertEquals("armeabi-v7a", InstallUtils.selectAbi(arrayOf("armeabi")))
        assertEquals("universal", InstallUtils.selectAbi(arrayOf("x86_64", "x86")))
        assertEquals("universal", InstallUtils.selectAbi(null))
    }
}

package app.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class FocusTargetResolverTest {
    @Test
    fun contentEntryIsTriedBeforeTheModeCapsule() {
        val resolver = FocusTargetResolver.INSTANCE
        var capsuleAsked = false
        assertEquals(FocusTarget.CONTENT_ENTRY, resolver.resolveContentOrCapsule({ true }, { capsuleAsked = true; true }))
        assertEquals(false, capsuleAsked)
        assertEquals(FocusTarget.MODE_CAPSULE, resolver.resolveContentOrCapsule({ false }, { true }))
        assertEquals(FocusTarget.NONE, resolver.resolveContentOrCapsule({ false }, { false }))
        assertEquals(FocusTarget.SIDEBAR, resolver.resolveSidebar { true })
        assertEquals(FocusTarget.NONE, resolver.resolveContentEntry { false })
    }
}

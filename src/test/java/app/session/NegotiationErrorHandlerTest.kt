/*
 * Checks when NegotiationErrorHandler allows a retry. A 401 resets the client's sessionExpiry and
 * allows one retry per handler, tracked in the BooleanRef it is given. A 426 retries only when the
 * ServiceException's third argument is true. Only a GET handler retries on 502, 503 and 504.
 */
package app.session

import app.anime.ServiceException
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Test

class NegotiationErrorHandlerTest {
    @Test
    fun authRejectionRenegotiatesOncePerCallAndOnlyGatewayErrorsRepeatAGet() {
        // sessionExpiry starts non-zero so that its reset to 0 can be observed.
        val client = SessionClient(null, null, false).apply { sessionExpiry = 99 }
        val post = NegotiationErrorHandler(Ref.BooleanRef(), client, "POST")
        assertEquals(true, post.shouldRetry(ServiceException(401, 0, false)))
        assertEquals(0L, client.sessionExpiry)
        // A second 401 on the same handler is refused, because the first 401 used up its
        // BooleanRef.
        assertEquals(false, post.shouldRetry(ServiceException(401, 0, false)))
        // A new handler gets its own BooleanRef, so each 426 case starts fresh and only the
        // exception's flag decides the outcome.
        assertEquals(true, NegotiationErrorHandler(Ref.BooleanRef(), client, "POST").shouldRetry(ServiceException(426, 0, true)))
        assertEquals(false, NegotiationErrorHandler(Ref.BooleanRef(), client, "POST").shouldRetry(ServiceException(426, 0, false)))

        val get = NegotiationErrorHandler(Ref.BooleanRef(), client, "GET")
        assertEquals(listOf(true, true, true, false, false), listOf(502, 503, 504, 500, 404).map { get.shouldRetry(ServiceException(it, 0, false)) })
        // A POST gets no retry for a gateway error.
        assertEquals(false, post.shouldRetry(ServiceException(503, 0, false)))
    }
}

/*
 * Checks how calls get their access token, in a JVM where none has been fetched yet. A wrong
 * secret ends in a failure after refused refreshes. The right secret fetches a token with the
 * client credentials, stores it in TokenStorage and replays the refused call with it.
 */
package ai.dorvotra.ageverification

import ai.dorvotra.ageverification.activities.VerificationSuccessResultActivity
import ai.dorvotra.ageverification.storage.TokenStorage
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Its own class, so that it runs in a JVM where no token has been fetched yet. */
@RunWith(RobolectricTestRunner::class)
class TokenTest {
    @Test
    fun firstCallFetchesATokenWithTheClientCredentialsAndIsReplayed() {
        TestBackend.signIn(secret = "wrong-secret")
        assertEquals("Response was not successful!", checkFace("age=30;person=ann").getStringExtra("reason"))
        val refused = recordedRequests()
        // With no token stored yet, the first call's header reads "Bearer null" and is refused.
        assertEquals("/get-age" to "Bearer null", refused.first().path to refused.first().getHeader("Authorization"))
        // three refreshes with the wrong secret, each followed by a replay that is refused again
        assertEquals(List(3) { listOf("/request-access-token", "/get-age") }.flatten(), refused.drop(1).map { it.path })

        TestBackend.signIn()
        val result = checkFace("age=30;person=ann")

        assertEquals(VerificationSuccessResultActivity::class.java.name, result.component?.className)
        val accepted = recordedRequests()
        // One refusal, then one fetch with the right secret, then the replay that succeeds.
        assertEquals(listOf("/get-age", "/request-access-token", "/get-age"), accepted.map { it.path })
        assertEquals("Bearer null", accepted[0].getHeader("Authorization"))
        assertEquals("""{"client_id":"test-client","client_secret":"test-secret"}""", accepted[1].body.readUtf8())
        val token = TokenStorage(RuntimeEnvironment.getApplication()).getAccessToken()
        assertEquals("Bearer $token", accepted[2].getHeader("Authorization"))
    }

    /**
     * takeRequest gives null after 100 ms with nothing recorded, which ends the sequence, so each
     * call drains whatever came since the last one.
     */
    private fun recordedRequests(): List<RecordedRequest> =
        generateSequence { TestBackend.backend.server.takeRequest(100, TimeUnit.MILLISECONDS) }.toList()
}

/*
 * Envelope for the token call, whose result is declared non-null.
 */
package ai.dorvotra.ageverification.network.responses

data class RequestAccessTokenResponse(
    val status: Boolean,
    val message: String,
    val result: RequestAccessTokenResult
)

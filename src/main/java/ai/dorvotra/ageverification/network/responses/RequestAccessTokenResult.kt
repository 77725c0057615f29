/*
 * Payload of a token response, holding only the access token string.
 */
package ai.dorvotra.ageverification.network.responses

data class RequestAccessTokenResult(
    val token: String
)

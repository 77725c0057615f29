/*
 * Body of the token request; Gson writes the fields as client_id and client_secret.
 */
package ai.dorvotra.ageverification.network.requests

import com.google.gson.annotations.SerializedName

data class AccessTokenRequest(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("client_secret") val clientSecret: String
)

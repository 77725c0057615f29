/*
 * Adds the stored access token from TokenStorage as a bearer header on each request. When the
 * server answers 401 or 422, it gets a new token and replays the request. intercept runs that loop
 * and calls refreshToken, which posts the SessionData client id and secret on its own Retrofit
 * client, saves the returned token and hands it back. Refreshes run under a lock on the
 * interceptor instance.
 */
package ai.dorvotra.ageverification.network.interceptors

import ai.dorvotra.ageverification.constants.NetworkConstants
import ai.dorvotra.ageverification.network.ApiServices.ApiService
import ai.dorvotra.ageverification.network.requests.AccessTokenRequest
import ai.dorvotra.ageverification.session.SessionData
import ai.dorvotra.ageverification.storage.TokenStorage
import android.content.Context
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthInterceptor(private val tokenStorage: TokenStorage, private val context: Context) :
    Interceptor {

    /**
     * Caps refreshes per request: with 3, one call reaches the network at most four times, the
     * original plus three replays.
     */
    val maxRefreshTokenRetries = 3

    override fun intercept(chain: Interceptor.Chain): Response {
        var retryRefreshTokenCount = 0
        val request = chain.request()

        val accessToken = tokenStorage.getAccessToken()
        val authRequest =
            request.newBuilder().addHeader("Authorization", "Bearer $accessToken").build()

        var response = chain.proceed(authRequest)

        // On an auth failure, fetch a fresh token and replay the request a limited number of times
        while ((response.code == 401 || response.code == 422) && retryRefreshTokenCount < maxRefreshTokenRetries) {
            // Counted before refreshing, so a refresh that fails still uses an attempt and the
            // loop ends.
            retryRefreshTokenCount++
            synchronized(this) {
                val newAccessToken = refreshToken(tokenStorage)
                val newRequest = authRequest.newBuilder()
                    .header("Authorization", "Bearer $newAccessToken")
                    .build()

                response.close()
                response = chain.proceed(newRequest)
            }
        }

        return response
    }

    fun refreshToken(tokenStorage: TokenStorage): String? {
        return try {
            // A bare client without this interceptor, so the token call is not itself intercepted
            // or retried.
            val okHttpClient = OkHttpClient.Builder().build()

            val retrofit = Retrofit.Builder()
                .baseUrl(NetworkConstants.BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            val apiService = retrofit.create(ApiService::class.java)
            val clientId = SessionData.getClientId() ?: ""
            val clientSecret = SessionData.getClientSecret() ?: ""

            val refreshTokenResponse = apiService
                .requestAccessToken(
                    AccessTokenRequest(clientId, clientSecret)
                ).execute()

            if (refreshTokenResponse.body() != null && refreshTokenResponse.isSuccessful) {
                val newAccessToken = refreshTokenResponse.body()!!.result.token
                tokenStorage.setAccessToken(newAccessToken)
                newAccessToken
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}

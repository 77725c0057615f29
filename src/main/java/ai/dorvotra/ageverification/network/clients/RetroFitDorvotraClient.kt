/*
 * Lazily creates one shared Retrofit instance whose OkHttp client adds an auth interceptor, uses
 * 30-second connect, read and write timeouts, and parses responses with Gson.
 */
package ai.dorvotra.ageverification.network.clients

import ai.dorvotra.ageverification.constants.NetworkConstants
import ai.dorvotra.ageverification.network.interceptors.AuthInterceptor
import ai.dorvotra.ageverification.storage.TokenStorage

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetroFitDorvotraClient {
    @Volatile
    private var retrofitInstance: Retrofit? = null

    fun getRetrofit(context: Context): Retrofit {
        return retrofitInstance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from
            // building two clients.
            retrofitInstance ?: buildRetrofit(context).also { retrofitInstance = it }
        }
    }

    /**
     * Only the first caller's context reaches TokenStorage and AuthInterceptor; contexts from
     * later calls are ignored once the instance exists.
     */
    private fun buildRetrofit(context: Context): Retrofit {
        val tokenStorage = TokenStorage(context)
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenStorage, context))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(NetworkConstants.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}

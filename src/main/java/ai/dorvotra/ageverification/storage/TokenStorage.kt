package ai.dorvotra.ageverification.storage

import android.content.Context

/**
 * Keeps the API access token in the app's SharedPreferences.
 */
class TokenStorage(context: Context) {
    private val preferences = context.getSharedPreferences("ageverification_token", Context.MODE_PRIVATE)

    /**
     * Returns null until a token has been set.
     */
    fun getAccessToken(): String? = preferences.getString("access_token", null)

    fun setAccessToken(token: String) {
        preferences.edit().putString("access_token", token).apply()
    }
}

package ai.dorvotra.ageverification.storage

import android.content.Context
import android.util.Base64

/**
 * Values kept between screens in the app's SharedPreferences; byte arrays are stored as Base64
 * text, since the preferences hold strings.
 */
object LocalStorage {
    private const val PREFERENCES_NAME = "ageverification_local_storage"

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun setByteArray(context: Context, key: String, value: ByteArray) {
        preferences(context).edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply()
    }

    /**
     * Returns null when nothing is kept under the key.
     */
    fun getByteArray(context: Context, key: String): ByteArray? {
        return preferences(context).getString(key, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
    }

    fun clearString(context: Context, key: String) {
        preferences(context).edit().remove(key).apply()
    }
}

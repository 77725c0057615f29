package ai.dorvotra.ageverification.session

/**
 * Client credentials that the host app sets before it starts a screen; AuthInterceptor sends them
 * for a token and the QR screens put the client id into their link.
 */
object SessionData {
    @JvmField
    var clientId: String? = null

    @JvmField
    var clientSecret: String? = null

    fun getClientId(): String? = clientId

    fun getClientSecret(): String? = clientSecret
}

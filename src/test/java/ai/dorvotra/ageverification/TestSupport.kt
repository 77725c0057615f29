package ai.dorvotra.ageverification

import ai.dorvotra.ageverification.activities.AgeEstimationActivity
import ai.dorvotra.ageverification.session.SessionData
import ai.dorvotra.ageverification.utils.QRCodeUtil
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInBackend

/** The stand-in back end, started once in this test JVM; the library is pointed at it. */
object TestBackend {
    const val CLIENT_ID = "test-client"
    const val CLIENT_SECRET = "test-secret"

    val backend: StandInBackend by lazy {
        StandInBackend(CLIENT_ID, CLIENT_SECRET).start().also {
            System.setProperty("ageverification.baseUrl", it.url())
            System.setProperty("ageverification.hubUrl", it.url().removeSuffix("/"))
        }
    }

    fun signIn(secret: String = CLIENT_SECRET) {
        backend // starts it once and points the library at it
        SessionData.clientId = CLIENT_ID
        SessionData.clientSecret = secret
    }
}

/** Idles the main looper until probe gives a value; server answers arrive on other threads. */
fun <T : Any> await(what: String, probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** The next screen this library starts, passing over the system's permission requests. */
fun awaitStartedActivity(): Intent = await("a started activity") {
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.component != null }
}

/** Hands a face picture to the face-check screen and returns the screen it goes on to. */
fun checkFace(face: String?): Intent {
    Robolectric.buildActivity(AgeEstimationActivity::class.java).setup().get().onImageCaptured(picture(face))
    return awaitStartedActivity()
}

/** A JPEG picture carrying the stand-in's judgements as a QR code, or a blank one for null. */
fun picture(judgements: String?): ByteArray {
    val bitmap = judgements?.let { QRCodeUtil.generateQRCode(it)!! }
        ?: Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

fun decodeQRCode(bitmap: Bitmap): String {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // the codes are drawn, not photographed; without this hint about one in thirty fails to decode
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
}

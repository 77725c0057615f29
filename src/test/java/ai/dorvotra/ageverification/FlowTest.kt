/*
 * Drives the library's screens end to end under Robolectric against the back end that TestBackend
 * starts, signing in before each test. Each screen is built from the intent the previous one
 * started, then clicked or handed a picture directly. assertNextScreen follows every step and
 * requires FLAG_ACTIVITY_FORWARD_RESULT, so the host's result target is passed down the whole
 * chain. The back end judges only the QR text inside each picture, so the strings below choose the
 * route. The QR screens are checked by acting as the other device over plain HTTP, on the link
 * their code encodes.
 */
package ai.dorvotra.ageverification

import ai.dorvotra.ageverification.activities.AgeEstimationActivity
import ai.dorvotra.ageverification.activities.ScanIdOptionsActivity
import ai.dorvotra.ageverification.activities.ScanOptionsActivity
import ai.dorvotra.ageverification.activities.ScanQR_CodeActivity
import ai.dorvotra.ageverification.activities.VerificationDeniedResultActivity
import ai.dorvotra.ageverification.activities.VerificationSuccessResultActivity
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import java.io.ByteArrayInputStream
import java.time.LocalDate
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    /**
     * adult and underAge differ only in age. spoof keeps the adult age, so its denial comes from
     * the spoof flag alone. person=ann is what the ID test's documents are matched against.
     */
    private val adult = "age=30;person=ann"
    private val underAge = "age=15;person=ann"
    private val spoof = "age=30;person=ann;spoof=1"

    @Before
    fun signIn() = TestBackend.signIn()

    @Test
    fun hostStartingScanOptionsEndsOnAResultScreenWhoseResultItGets() {
        val options = Robolectric.buildActivity(ScanOptionsActivity::class.java).setup().get()
        options.findViewById<View>(R.id.button_scan_face).performClick()
        val faceScan = assertNextScreen(AgeEstimationActivity::class.java)

        // onImageCaptured is called directly with JPEG bytes, so no camera is involved; the back
        // end reads age 30 from the picture's code.
        Robolectric.buildActivity(AgeEstimationActivity::class.java, faceScan).setup().get().onImageCaptured(picture(adult))
        val result = assertNextScreen(VerificationSuccessResultActivity::class.java)
        val success = Robolectric.buildActivity(VerificationSuccessResultActivity::class.java, result).setup().get()
        success.findViewById<View>(R.id.button_success_continue).performClick()

        // The result is read from the last screen itself. Because every step carries
        // FLAG_ACTIVITY_FORWARD_RESULT, Android delivers it to whoever started
        // ScanOptionsActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(success).resultCode)
        assertEquals(true, shadowOf(success).resultIntent.extras?.getBoolean("isVerified"))
        assertEquals("Age verified.", shadowOf(success).resultIntent.getStringExtra("reason"))
    }

    @Test
    fun faceCheckRoutesOnTheEstimatedAge() {
        assertNextScreen(VerificationSuccessResultActivity::class.java, checkFace(adult))
        val idScan = assertNextScreen(ScanIdOptionsActivity::class.java, checkFace(underAge))
        assertNotEquals("", idScan.getStringExtra("REQUEST_ID") ?: "")
        assertDenied("Spoof detected!", checkFace(spoof))
        // null gives a plain white picture with no code, which the back end reports as no visible
        // face.
        assertDenied("No face detected!", checkFace(null))
    }

    @Test
    @Config(shadows = [MediaStoreImagesShadow::class])
    fun idCheckFromTheGalleryMatchesTheDocumentToTheScannedFace() {
        // Born exactly 30 years before today, so the documented age comes out as 30 on whatever
        // day the test runs.
        val born = LocalDate.now().minusYears(30)
        val idScan = assertNextScreen(ScanIdOptionsActivity::class.java, checkFace(underAge))

        pickIdPicture(idScan, "born=$born;person=ann")
        assertNextScreen(VerificationSuccessResultActivity::class.java)

        // The same ID screen intent, holding ann's face, now gets bob's document; the face match
        // fails, so the denial names the match rather than the age.
        pickIdPicture(idScan, "born=$born;person=bob")
        assertDenied("Face could not be matched!")
    }

    @Test
    fun scanOptionsHandsTheCheckToAnotherDeviceThroughItsQRCode() {
        checkOnAnotherDevice(ScanOptionsActivity::class.java, { it.pause().resume().get() }, { it.qrCodeImageView }, { it.progressBar })
    }

    @Test
    fun scanQRCodeScreenHandsTheCheckToAnotherDeviceThroughItsQRCode() {
        // recreate replaces the activity with a new instance, which must connect again and show a
        // new code.
        checkOnAnotherDevice(ScanQR_CodeActivity::class.java, { it.recreate().get() }, { it.qrCodeImageView }, { it.progressBar })
    }

    private fun pickIdPicture(idScan: Intent, document: String) {
        val activity = Robolectric.buildActivity(ScanIdOptionsActivity::class.java, idScan).setup().get()
        activity.findViewById<View>(R.id.button_upload_id).performClick()
        // Skips anything else started for a result, such as a permission request; first throws if
        // no ACTION_GET_CONTENT picker was started.
        val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        val uri = Uri.parse("content://media/external/images/media/1")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(picture(document)))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** comeBack leaves the screen and returns to it; the code it shows then must still reach it. */
    private fun <A : Activity> checkOnAnotherDevice(screen: Class<A>, comeBack: (ActivityController<A>) -> A, qrCode: (A) -> ImageView, spinner: (A) -> View) {
        val http = OkHttpClient()
        val controller = Robolectric.buildActivity(screen).setup()
        val firstLink = showQRCode(controller.get(), qrCode)
        // SendToMobile answers 403 unless clientId matches. The link is also the failure message,
        // so a wrong one is shown.
        assertTrue(firstLink, firstLink.endsWith("&clientId=${TestBackend.CLIENT_ID}"))

        // With the hub's minimum age of 20, age 30 passes. Age 15 fails without a spoof and goes
        // on to the ID screen. spoof=1 fails with the spoof flag set.
        listOf(adult to VerificationSuccessResultActivity::class.java, underAge to ScanIdOptionsActivity::class.java, spoof to VerificationDeniedResultActivity::class.java).forEachIndexed { round, (face, next) ->
            val activity = if (round == 0) comeBack(controller) else Robolectric.buildActivity(screen).setup().get()
            // Round 0 reuses the screen after comeBack, and later rounds start a fresh one. Each
            // must show a link other than the first, since every negotiate gives a new connection
            // id.
            val url = showQRCode(activity, qrCode, notLink = firstLink)
            // A 200 also shows that the screen's hub socket is registered, as SendToMobile answers
            // 404 for an unknown connection. The GET makes the hub send NotifyForStart.
            http.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
            await("the spinner") { spinner(activity).takeIf { it.isShown && !qrCode(activity).isShown } }

            val file = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "face.jpg", picture(face).toRequestBody("image/jpeg".toMediaType())).build()
            http.newCall(Request.Builder().url(url).post(file).build()).execute().use { assertEquals(200, it.code) }
            val result = assertNextScreen(next)
            if (next == VerificationDeniedResultActivity::class.java) assertEquals("Spoof detected!", result.getStringExtra("reason"))
        }
    }

    /** Waits for a QR code other than notLink and returns the link it encodes. */
    private fun <A : Activity> showQRCode(activity: A, qrCode: (A) -> ImageView, notLink: String = ""): String = await("the QR code") {
        (qrCode(activity).takeIf { it.isShown }?.drawable as BitmapDrawable?)?.bitmap?.let { decodeQRCode(it) }?.takeIf { it != notLink }
    }

    /** The next screen, which must get the result target handed on. */
    private fun assertNextScreen(screen: Class<out Activity>, intent: Intent = awaitStartedActivity()): Intent {
        assertEquals(screen.name, intent.component?.className)
        // Only this flag is masked out, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, intent.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        return intent
    }

    private fun assertDenied(reason: String, intent: Intent = awaitStartedActivity()) {
        assertEquals(reason, assertNextScreen(VerificationDeniedResultActivity::class.java, intent).getStringExtra("reason"))
    }
}

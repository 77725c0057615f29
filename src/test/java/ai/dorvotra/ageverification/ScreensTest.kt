/*
 * Checks single screens in isolation under Robolectric: the result each result screen returns and
 * its clearing of SCANNED_IMAGE, TransparentHoleView's drawing, and how the face and ID screens
 * handle camera permission and camera failures. The camera tests let CameraX run against
 * Robolectric's CameraManager shadow. They end in shutDownCamera inside finally, because the
 * camera provider is shared by the whole process and a bound or live one would carry into the next
 * test.
 */
package ai.dorvotra.ageverification

import ai.dorvotra.ageverification.activities.AgeEstimationActivity
import ai.dorvotra.ageverification.activities.CameraPermissionMissingActivity
import ai.dorvotra.ageverification.activities.ScanIdOptionsActivity
import ai.dorvotra.ageverification.activities.VerificationDeniedResultActivity
import ai.dorvotra.ageverification.activities.VerificationSuccessResultActivity
import ai.dorvotra.ageverification.constants.LocalStorageKey
import ai.dorvotra.ageverification.storage.LocalStorage
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deniedScreenShowsItsReasonAndReturnsItWithTheFaceCleared() {
        // A face is stored first, so the null checked in assertResult shows that the screen
        // removed it.
        LocalStorage.setByteArray(app, LocalStorageKey.SCANNED_IMAGE, byteArrayOf(1, 2, 3))
        val intent = Intent(app, VerificationDeniedResultActivity::class.java).putExtra("reason", "Spoof detected!")
        val activity = Robolectric.buildActivity(VerificationDeniedResultActivity::class.java, intent).setup().get()
        assertEquals("Spoof detected!", activity.findViewById<TextView>(R.id.textview_denied_reason).text.toString())

        activity.findViewById<View>(R.id.button_denied).performClick()

        assertResult(activity, false, "Spoof detected!")
    }

    @Test
    fun successScreenReturnsVerifiedWithTheFaceCleared() {
        LocalStorage.setByteArray(app, LocalStorageKey.SCANNED_IMAGE, byteArrayOf(1, 2, 3))
        // Built with no extras: the success reason comes from the screen itself.
        val activity = Robolectric.buildActivity(VerificationSuccessResultActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.button_success_continue).performClick()

        assertResult(activity, true, "Age verified.")
    }

    private fun assertResult(activity: Activity, isVerified: Boolean, reason: String) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing by chance.
        assertEquals(isVerified, shadowOf(activity).resultIntent.getBooleanExtra("isVerified", !isVerified))
        assertEquals(reason, shadowOf(activity).resultIntent.getStringExtra("reason"))
        assertNull(LocalStorage.getByteArray(app, LocalStorageKey.SCANNED_IMAGE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backControlClosesTheScreen() {
        val activity = Robolectric.buildActivity(VerificationSuccessResultActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.button_back).performClick()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun scanFrameLeavesItsHoleClearInsideAWhiteSurroundWithAGreenBorder() {
        val frame = TransparentHoleView(app)
        // Measured and laid out at exactly 200 by 200, so drawing uses the same size as the
        // bitmap.
        frame.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        frame.layout(0, 0, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)

        frame.draw(Canvas(bitmap))

        // A corner pixel lies in the surround, the centre in the hole, and a pixel two from the
        // left edge at mid-height on the border.
        assertEquals(Color.WHITE, bitmap.getPixel(0, 199))
        assertEquals(0, Color.alpha(bitmap.getPixel(100, 100)))
        assertEquals(Color.parseColor("#35DC94"), bitmap.getPixel(2, 100))
    }

    @Test
    fun cameraDeniedOnceOpensThePermissionScreenWhichOpensTheAppSettings() {
        // Telling the package manager that a rationale should be shown stands for a user who
        // denied the camera once.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        Robolectric.buildActivity(AgeEstimationActivity::class.java).setup()

        val permissionScreen = shadowOf(app).nextStartedActivity
        assertEquals(CameraPermissionMissingActivity::class.java.name, permissionScreen.component?.className)
        val activity = Robolectric.buildActivity(CameraPermissionMissingActivity::class.java, permissionScreen).setup().get()
        activity.findViewById<View>(R.id.button_open_settings).performClick()

        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // Uri.fromParts with the scheme "package" and no fragment renders as "package:" followed
        // by the name.
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun grantedAnswerToItsRequestStartsTheFrontCameraAndOneCaptureAfterThreeSeconds() {
        // The front camera is registered before the screen starts, so it exists when the screen
        // binds the camera.
        addFrontCamera()
        val controller = Robolectric.buildActivity(AgeEstimationActivity::class.java).setup()
        val activity = controller.get()
        // Robolectric shows no dialog, so the test grants the permission and then delivers the
        // answer to the screen's own request by hand.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        try {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

            // the countdown hides the loader once the camera is bound
            await("the countdown") { activity.findViewById<View>(R.id.progress_loader).takeIf { it.visibility == View.GONE } }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.previewView).visibility)
            // The main looper is paused, so the three-second countdown fires only when its clock
            // is moved on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // Once the countdown has fired, the preview is hidden and the loader shown while the
            // capture is under way.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.previewView).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_loader).visibility)

            // leaving and coming back while the picture is on its way starts no second countdown
            controller.pause().resume()
            // Runs whatever the resume posted before checking that the loader was not reset.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_loader).visibility)
            // the camera closes before the picture is taken
            ProcessCameraProvider.getInstance(app).get().unbindAll()
            // With the camera unbound, the pending capture fails, and the next screen started
            // carries this reason.
            assertEquals("Image capture failed!", awaitStartedActivity().getStringExtra("reason"))
        } finally {
            shutDownCamera()
        }
    }

    @Test
    fun idPhotoWithoutAWorkingCameraLeavesTheScreenReadyForAnotherTry() {
        val controller = Robolectric.buildActivity(ScanIdOptionsActivity::class.java).setup()
        val activity = controller.get()
        val capture = activity.findViewById<View>(R.id.button_capture_id)
        val loader = activity.findViewById<View>(R.id.progress_loader)
        try {
            // the second press takes the photo, but without the permission there is no camera
            capture.performClick()
            capture.performClick()
            assertEquals(View.GONE, loader.visibility)

            // allowed now, on a device with no back camera: the photo fails
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // Pausing and resuming makes the screen bind the camera again, now that it may.
            controller.pause().resume()
            // No camera is registered in this test, so binding fails. Waiting for CameraX's log of
            // it makes the next press come after that attempt.
            await("the camera binding") { ShadowLog.getLogsForTag("CameraX").firstOrNull { it.msg == "Failed to bind camera use cases" } }
            capture.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.GONE, loader.visibility)
            // After the failed photo the camera preview is shown again, ready for the next press.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.camera_preview_capture).visibility)
            // and the next press tries again
            capture.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // One failure is logged for each press after binding failed; a count of two shows that
            // the first failure left the button working.
            assertEquals(2, ShadowLog.getLogsForTag("CameraX").count { it.msg == "Photo capture failed" })
        } finally {
            shutDownCamera()
        }
    }

    private fun shutDownCamera() {
        val provider = ProcessCameraProvider.getInstance(app).get()
        // Unbinding first ends the use cases. shutdownAsync then lets the next getInstance build a
        // new provider, and the test waits until it is done.
        provider.unbindAll()
        val shutdown = provider.shutdownAsync()
        await("the camera shutdown") { shutdown.takeIf { it.isDone } }
    }

    private fun addFrontCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val configurations = StreamConfigurationMapBuilder.newBuilder()
        for (format in listOf(0x21, 0x22, 0x23)) {
            // Each format gets all three sizes, nine entries in all.
            for (size in listOf(Size(320, 240), Size(640, 480), Size(1280, 720))) {
                configurations.addOutputSize(format, size)
            }
        }
        // LENS_FACING_FRONT is what lets the screen's front-camera selection pick this camera.
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, configurations.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
    }
}

/*
 * Shared camera screen for the verification activities. It ensures camera permission, binds the
 * front camera's preview and still capture to the activity lifecycle, waits through a fixed
 * countdown, takes one picture and hands its bytes to a CameraScanListener. Subclasses must call
 * setContentView with a layout containing previewView and progress_loader before super.onCreate,
 * then register a listener with setActionListener. Because the permission check runs in both
 * onCreate and onResume, camera setup can run more than once, and unbinding first plus cancelling
 * any running timer keep captures from stacking; once the picture is taken, onResume leaves the
 * camera alone. processFailedRequest and processSuccessRequest end the flow by opening a result
 * screen and finishing this one.
 */
package ai.dorvotra.ageverification.activities

import ai.dorvotra.ageverification.R
import ai.dorvotra.ageverification.interfaces.CameraScanListener
import ai.dorvotra.ageverification.utils.ImageUtil
import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture

@Suppress("DEPRECATION")
open class BaseCameraActivity(val startCapturing: Boolean = true) : AppCompatActivity() {

    private val CAMERA_PERMISSION_REQUEST_CODE = 101110
    private var progressLoader: ProgressBar? = null
    /**
     * Length of the countdown before the single capture, in milliseconds.
     */
    private val captureInterval = 3000L
    private lateinit var previewView: PreviewView
    private lateinit var imageCapture: ImageCapture
    private var listener: CameraScanListener? = null
    private var processingRequest = false
    private val CAMERA_REQUEST_CODE = 100
    private var countdownTimer: CountDownTimer? = null
    private var processCount = 0
    private var maxProcessCount = 0
    /**
     * Held per instance, so a newly created activity starts with this flag set again.
     */
    private var firstTimeAskingPermission = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previewView = findViewById(R.id.previewView)
        progressLoader = findViewById(R.id.progress_loader)

        checkCameraPermission()
    }

    override fun onResume() {
        super.onResume()
        // Once the picture is taken, its upload decides the outcome, so no second capture starts.
        if (!processingRequest) {
            checkCameraPermission()
        }
    }

    fun setActionListener(listener: CameraScanListener) {
        this.listener = listener
    }

    private fun checkCameraPermission() {

        val cameraPermission = Manifest.permission.CAMERA
        val isGranted = ContextCompat.checkSelfPermission(this, cameraPermission) == PackageManager.PERMISSION_GRANTED

        when {
            isGranted -> {
                // Permission already granted
                startCamera()
            }

            // True when the user has denied the camera before without choosing not to be asked
            // again. The first time this happens in this instance, CameraPermissionMissingActivity
            // opens; on any later check, such as the resume after returning, this activity
            // finishes.
            ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermission) -> {
                // Explain why permission is needed, optional
                if(firstTimeAskingPermission) {
                    firstTimeAskingPermission = false
                    val intent = Intent(applicationContext, CameraPermissionMissingActivity::class.java)
                    // FORWARD_RESULT passes this activity's result target on to the started
                    // activity, so a caller waiting for a result receives it from there.
                    intent.flags =  Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    startActivity(intent)
                } else {
                    finish()
                }
            }

            else -> {
                // Request permission
                ActivityCompat.requestPermissions(this, arrayOf(cameraPermission), CAMERA_REQUEST_CODE)
            }
        }
    }

    fun showSettingsRedirectDialog() {
        AlertDialog.Builder(this)
            .setTitle("Permission Denied")
            .setMessage("Camera permission was denied permanently. Please enable it in settings.")
            .setPositiveButton("Open Settings") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Builds a package URI for this app so the settings screen opens on its details
                // page.
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun showPermissionRationaleDialog() {
        AlertDialog.Builder(this)
            .setTitle("Camera Permission Needed")
            .setMessage("This app needs camera access to function properly.")
            .setPositiveButton("Allow") { _, _ ->
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Reads a flag from the "app_prefs" preferences, which stays false until
     * markPermissionRequested has stored true.
     */
    fun permissionPreviouslyRequested(): Boolean {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return prefs.getBoolean("camera_permission_requested", false)
    }

    fun markPermissionRequested() {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        prefs.edit().putBoolean("camera_permission_requested", true).apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer keeps onFinish from starting a capture after the activity is gone.
        stopPeriodicImageCapture()
    }

    /**
     * Requires startCamera to have bound imageCapture first, since the lateinit field is unset
     * before that.
     */
    protected fun captureImageAndSendToApi() {

        // Callbacks run on the main executor, so the listener is invoked on the main thread.
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(imageProxy: ImageProxy) {
                    val imageByteArray = ImageUtil.imageProxyToByteArray(imageProxy, 720, 100)
                    // The proxy is closed right after conversion, which releases its buffer back
                    // to the camera; the listener receives only the converted bytes.
                    imageProxy.close()
                    listener?.onImageCaptured(imageByteArray)
                }

                override fun onError(exception: ImageCaptureException) {
                    processFailedRequest("Image capture failed!")
                }
            }
        )

    }



    /**
     * Each call schedules exactly one capture, and another capture needs another call.
     */
    protected fun startPeriodicImageCapture() {
        // Cancel any existing countdown timer
        countdownTimer?.cancel()

        // Start countdown before the first capture
        startCountdownBeforeCapture()
    }

    protected fun stopPeriodicImageCapture() {
        countdownTimer?.cancel()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                Toast.makeText(this, "Camera permission is required to use the camera.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startCountdownBeforeCapture() {
        progressLoader?.visibility = View.GONE
        // With a 3000 ms total and 1000 ms ticks, onFinish fires once, about 3 seconds after
        // start.
        countdownTimer = object : CountDownTimer(captureInterval, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                val remainingSeconds = (millisUntilFinished / 1000) + 1  // 3, 2, 1
            }

            override fun onFinish() {
                // takePicture is asynchronous, so the preview is hidden and the loader shown at
                // once while the picture and the listener's work are still pending; nothing here
                // shows the preview again, and a failed capture opens the denied screen.
                captureImageAndSendToApi()
                processingRequest = true

                previewView.visibility = View.GONE
                progressLoader?.visibility = View.VISIBLE
            }
        }.start()
    }

    private fun startCamera() {

        val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> = ProcessCameraProvider.getInstance(this)


        @Suppress("DEPRECATION")
        cameraProviderFuture.addListener({
            // The listener runs only once the future is complete, so get() returns without
            // blocking.
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            // Preview and capture both request 4:3, so the captured picture matches the framing
            // the user sees.
            val preview = Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).build()
            imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(AspectRatio.RATIO_4_3).build()

            val cameraSelector: CameraSelector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build()

            preview.setSurfaceProvider(previewView.surfaceProvider)

            try {
                // Unbinding everything first lets this run again on resume without the earlier use
                // cases staying bound.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
                // The countdown begins only after a successful bind; if binding throws, the stack
                // trace is printed and no capture is scheduled.
                startPeriodicImageCapture()
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    protected fun processFailedRequest(reason: String){
        val intent = Intent(applicationContext, VerificationDeniedResultActivity::class.java)
        // The reason text is passed under the "reason" extra, and this activity finishes so Back
        // does not return to the camera.
        intent.putExtra("reason", reason)
        intent.flags =  Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(intent)
        finish()
    }

    protected fun processSuccessRequest(){
        // Opens the success screen with the same result forwarding and finishes this activity.
        val intent = Intent(applicationContext, VerificationSuccessResultActivity::class.java)
        intent.flags =  Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(intent)
        finish()
    }


}

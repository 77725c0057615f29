/*
 * Lets the user supply an ID photo, either picked from the gallery or taken with the live camera,
 * and passes the resulting bytes to IDScanningHelper for upload. onCreate sets up both paths. The
 * capture button works in two stages: the first press opens the camera preview and the second
 * takes the picture. Camera permission is checked on the first capture press and again on every
 * onResume, so the camera starts once access is granted after the user returns from the permission
 * dialog or the explanation screen. The hint text, preview frame and progress loader are shown and
 * hidden by hand to mark the active stage.
 */
package ai.dorvotra.ageverification.activities

import ai.dorvotra.ageverification.R
import ai.dorvotra.ageverification.helpers.IDScanningHelper
import ai.dorvotra.ageverification.utils.ActivityUtil
import ai.dorvotra.ageverification.utils.ImageUtil
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Holds the view references and the state shared by the capture and permission methods: whether
 * the camera has started, whether an upload is in flight, which lens is in use and whether the
 * explanation screen was already shown.
 */
class ScanIdOptionsActivity : AppCompatActivity() {

    private lateinit var getImageLauncher: ActivityResultLauncher<String>
    private lateinit var idScanningHelper: IDScanningHelper
    private lateinit var previewView: PreviewView
    private lateinit var textViewPreview: LinearLayout
    private lateinit var cameraPreviewCapture: FrameLayout
    private lateinit var imageCapture: ImageCapture
    private lateinit var progressBar: LinearLayout
    private lateinit var captureIdButton: Button
    /**
     * Set once a camera photo starts uploading, so later capture presses do nothing, and cleared
     * when the photo fails; the gallery path neither checks nor sets it.
     */
    private var requestInProgress = false
    /**
     * Decides whether a capture press opens the preview or takes the photo; no code here sets it
     * back to false.
     */
    private var cameraHasStarted = false

    private var requestId = ""
    /**
     * Passed to requestPermissions, but no result callback reads it, so a grant is picked up when
     * onResume runs after the dialog closes.
     */
    private val CAMERA_REQUEST_CODE = 100
    /**
     * Keeps the explanation screen to at most one showing per activity instance; when a rationale
     * is due a second time, the activity finishes.
     */
    private var firstTimeAskingPermission = true
    /**
     * Kept across camera restarts so the switch button toggles from the lens currently in use, and
     * permission rechecks reopen the same lens.
     */
    private var currentLensFacing = CameraSelector.LENS_FACING_BACK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_scan_id_options)
        textViewPreview = findViewById(R.id.textView_preview)
        previewView = findViewById(R.id.previewView)
        progressBar = findViewById(R.id.progress_loader)
        cameraPreviewCapture = findViewById(R.id.camera_preview_capture)

        getExtras()


        ActivityUtil.initBackButton(this)

        // Created after getExtras so the helper gets the intent's request id, or an empty string
        // when the extra is missing.
        idScanningHelper = IDScanningHelper(this, requestId)

        // Registered in onCreate because result launchers must be registered before the activity
        // starts; a null uri, as when the picker is cancelled, leaves the screen unchanged.
        getImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                textViewPreview.visibility = View.GONE
                cameraPreviewCapture.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                // Passes the decoded bitmap to ImageUtil with the values 720, 720 and 100 before
                // upload.
                val imageData = ImageUtil.resizeAndCompressBitmap(bitmap, 720, 720, 100)
                idScanningHelper.uploadId(imageData)
            }
        }

        // Initialize buttons and set up listeners
        captureIdButton = findViewById(R.id.button_capture_id)
        val uploadIdButton = findViewById<Button>(R.id.button_upload_id)


        captureIdButton.setOnClickListener {
            captureID()
        }

        uploadIdButton.setOnClickListener {
            // Opens the system content picker, limited to image MIME types.
            getImageLauncher.launch("image/*")
        }
    }

    /**
     * Retrieves the 'REQUEST_ID' extra from the intent and assigns it to `requestId`.
     * If 'REQUEST_ID' is not present, `requestId` defaults to an empty string.
     */
    private fun getExtras() {
        requestId = intent.getStringExtra("REQUEST_ID") ?: ""
    }

    /**
     * Handles the camera capture button logic.
     * If the camera has not been started, it initializes the camera.
     * If the camera is already running, it captures a photo and sends it to the backend.
     */
    private fun captureID() {
        if (!cameraHasStarted) {
            cameraHasStarted = true
            textViewPreview.visibility = View.GONE
            cameraPreviewCapture.visibility = View.VISIBLE
            captureIdButton.text = "Take Photo"
            // This listener is attached only here, so the switch button has no effect until the
            // camera has been opened once.
            val switchCameraButton = findViewById<LinearLayout>(R.id.button_switch_camera)
            switchCameraButton.setOnClickListener {
                currentLensFacing = if (currentLensFacing == CameraSelector.LENS_FACING_BACK) {
                    CameraSelector.LENS_FACING_FRONT
                } else {
                    CameraSelector.LENS_FACING_BACK
                }
                startCamera(currentLensFacing) // Restart the camera with the new lens facing
            }
            // Camera binding happens inside the permission check, so without permission the
            // preview frame is visible but has nothing bound to it.
            checkCameraPermission()
        } else {
            // Until startCamera has run, as while the permission is missing, there is nothing to
            // take the photo with, so the press does nothing.
            if (!requestInProgress && this::imageCapture.isInitialized) {
                requestInProgress = true
                cameraPreviewCapture.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                // The upload runs inside the capture callback on the main executor; if the capture
                // fails, the preview comes back for another press.
                takePhoto { imageByteArray ->
                    idScanningHelper.uploadId(imageByteArray)
                }
            }
        }
    }

    /**
     * Checks if the camera permission has been granted.
     * If granted, starts the camera.
     * If not, requests the permission from the user.
     */
    private fun checkCameraPermission() {
        val permission = Manifest.permission.CAMERA
        val permissionGranted =
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        // When permission is granted the camera binds at once. onResume also reaches this line, so
        // the camera can be bound while the preview frame is still hidden.
        if (permissionGranted) {
            startCamera(currentLensFacing)
        } else {
            // True after the user has denied once without blocking further prompts. Example: on
            // first launch it returns false and the system dialog appears; after one denial it
            // returns true and the explanation screen opens; the next time it is true here, the
            // activity finishes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // We can explain why we need the permission, especially if the user previously denied it.
                if (firstTimeAskingPermission) {
                    firstTimeAskingPermission = false
                    // Show a screen explaining why the camera permission is needed.
                    val intent = Intent(
                        applicationContext, CameraPermissionMissingActivity::class.java
                    )
                    // FORWARD_RESULT passes this activity's result target on to the explanation
                    // screen.
                    intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    startActivity(intent)
                } else {
                    // The user has denied permission before.
                    finish() // We have requested before so just finish the activity.
                }
            } else {
                // Request the permission from the user.
                ActivityCompat.requestPermissions(
                    this, arrayOf(permission), CAMERA_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Starts the camera with the specified lens facing (front or back).
     * Initializes the camera preview and capture use cases.
     * @param lensFacing The lens facing to use (CameraSelector.LENS_FACING_FRONT or CameraSelector.LENS_FACING_BACK).
     */
    private fun startCamera(lensFacing: Int) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor after the provider future completes, so get()
        // returns without blocking.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // Each start replaces the field with a new ImageCapture, so takePhoto always uses the
            // capture bound to the current lens.
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY) // Minimize latency for quick photos
                .build()

            val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

            try {
                // Clearing earlier bindings first means a lens switch rebinds cleanly to the same
                // lifecycle; a binding failure is only logged.
                cameraProvider.unbindAll() // Unbind any bound use cases before rebinding
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } catch (e: Exception) {
                Log.e("CameraX", "Failed to bind camera use cases", e)
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Captures a photo using the ImageCapture use case.
     * The captured image is converted to a byte array.
     * @param onImageCaptured A callback function to be invoked when the image is successfully captured.
     */
    private fun takePhoto(onImageCaptured: (ByteArray) -> Unit) {
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // Copies the remaining bytes of the first plane and then closes the image; the
                    // copy must come first because the buffer belongs to the ImageProxy and is
                    // released with it.
                    val buffer = image.planes[0].buffer
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    image.close()
                    onImageCaptured(bytes)
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e("CameraX", "Photo capture failed", exception)
                    requestInProgress = false
                    progressBar.visibility = View.GONE
                    cameraPreviewCapture.visibility = View.VISIBLE
                }
            }
        )
    }

    /**
     * Runs on first display and again after the permission dialog or explanation screen closes, so
     * permission is asked for as soon as the screen opens and the camera starts once it is
     * granted.
     */
    override fun onResume() {
        super.onResume()
        // If the user has now granted camera permission, start the camera.
        checkCameraPermission()
    }
}

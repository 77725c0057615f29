/*
 * Lets the user either scan their face on this device or continue on another device through a QR
 * code. On each resume without a live connection it opens a SignalR hub connection, asks the hub
 * for its connection id, builds a link from it and draws that link as a QR code. The link and an
 * initialized flag are kept in the saved state, where a pause has already cleared the link. Hub
 * callbacks hide the code when a remote scan starts and, on ScanComplete, open the success, denied
 * or ID-scan screen and finish this one. Pause, stop and destroy all tear the connection, its
 * subscriptions and its code down.
 */
package ai.dorvotra.ageverification.activities

import ai.dorvotra.ageverification.R
import ai.dorvotra.ageverification.constants.ConfigConstants
import ai.dorvotra.ageverification.constants.Status
import ai.dorvotra.ageverification.session.SessionData
import ai.dorvotra.ageverification.utils.ActivityUtil
import ai.dorvotra.ageverification.utils.QRCodeUtil
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.disposables.Disposable

class ScanOptionsActivity : AppCompatActivity() {

    lateinit var qrCodeImageView: ImageView

    /**
     * Null until initSignalR builds it and again once disposeConnection has stopped it; its state
     * is what onResume checks before calling initSignalR.
     */
    private var hubConnection: HubConnection? = null

    /**
     * Held so that disposeConnection can cancel the pending connection start.
     */
    private var connectionDisposable: Disposable? = null

    /**
     * Held so that disposeConnection can cancel the pending GetConnectionId call.
     */
    private var methodInvokeDisposable: Disposable? = null

    /**
     * Set just before the connection starts and kept in the saved state; it only short-circuits
     * initSignalR when link is also non-empty.
     */
    private var connectionAlreadyInitialized = false

    /**
     * Stays empty until the hub returns a connection id, and is emptied again when that connection
     * is torn down. It is written on the RxJava callback thread and read on the UI thread.
     */
    var link: String = ""

    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_options)

        ActivityUtil.initBackButton(this)

        val btnScanFace = findViewById<Button>(R.id.button_scan_face)
        btnScanFace.setOnClickListener {
            val faceScan = Intent(applicationContext, AgeEstimationActivity::class.java)
            // With FORWARD_RESULT, whatever result the next activity sets goes to the caller of
            // this activity.
            faceScan.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
            startActivity(faceScan)
            finish()
        }

        connectionAlreadyInitialized = savedInstanceState?.getBoolean("connectionInitialized") ?: false
        link = savedInstanceState?.getString("link", "") ?: ""

        qrCodeImageView = findViewById(R.id.imageview_qr_code)
        progressBar = findViewById(R.id.progress_loader)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("connectionInitialized", connectionAlreadyInitialized)
        outState.putString("link", link)

    }

    private fun initSignalR() {

        // The flag alone means a start was attempted but no id arrived, so that case falls through
        // and connects again. Once a link exists, this only redraws the code; disposeConnection
        // clears the link with the connection it names, so a resume after a pause connects again.
        if (connectionAlreadyInitialized && link.isNotEmpty()) {
            progressBar.visibility = View.GONE
            qrCodeImageView.visibility = View.VISIBLE

            val qrCodeBitmap: Bitmap? = QRCodeUtil.generateQRCode(link)

            // generateQRCode returns a nullable bitmap, and on null the image view stays visible
            // but empty.
            if (qrCodeBitmap != null) {
                qrCodeImageView.setImageBitmap(qrCodeBitmap)
            }

            return
        }

        connectionAlreadyInitialized = true

        val hubUrl = System.getProperty("ageverification.hubUrl") ?: "https://backend.example"
        hubConnection = HubConnectionBuilder.create("$hubUrl/qrcode")
            .build()

        connectionDisposable = hubConnection?.start()?.subscribe({

            val singleResult = hubConnection?.invoke(String::class.java, "GetConnectionId")

            // The result is the hub's connection id. The callback runs off the main thread, so all
            // view changes go through runOnUiThread.
            methodInvokeDisposable = singleResult?.subscribe({ result: String ->
                this.link =
                    "$hubUrl/api/AgeVerification/SendToMobile?connectionId=$result" +
                            "&clientId=${SessionData.clientId}"

                runOnUiThread {
                    progressBar.visibility = View.GONE
                    qrCodeImageView.visibility = View.VISIBLE

                    val qrCodeBitmap: Bitmap? = QRCodeUtil.generateQRCode(link)

                    if (qrCodeBitmap != null) {
                        qrCodeImageView.setImageBitmap(qrCodeBitmap)
                    }
                }
            }, { error ->
                println("Error calling GetConnectionId: ${error.message}")
            })

            // Another device has started scanning, so the QR code is swapped for the spinner.
            hubConnection?.on("NotifyForStart", {
                runOnUiThread {
                    progressBar.visibility = View.VISIBLE
                    qrCodeImageView.visibility = View.GONE
                }
            })

            // The three handler parameters are matched, in order, by the class arguments after the
            // lambda. A status that is neither SUCCESS nor FAILURE does nothing.
            hubConnection?.on("ScanComplete", { status: String, isSpoof: Int, ageFromApi: Int ->

                if(status == Status.SUCCESS && isSpoof == 0) { // Successful request
                    processSuccessRequest()
                } else if(status == Status.FAILURE && isSpoof == 0 && ageFromApi < ConfigConstants.MIN_AGE) { // Failed request on age, continue with ID scanning
                    processIDScanning("")
                } else if(status == Status.FAILURE) { // Failed request on spoof or unknown cause
                        // For example, FAILURE with isSpoof 0 and an age at or above MIN_AGE skips
                        // the ID branch and lands here with "Unknown!".
                        var reason = "Unknown!"

                        if(isSpoof == 1) {
                            reason = "Spoof detected!"
                        }

                        processFailedRequest(reason)
                }

            }, String::class.java, Int::class.java, Int::class.java)

        }, { error ->
            println("Error starting connection: ${error.message}")
        })

    }

    override fun onPause() {
        super.onPause()
        disposeConnection()
    }

    override fun onStop() {
        super.onStop()
        disposeConnection()
    }


    override fun onDestroy() {
        super.onDestroy()
        disposeConnection()
    }


    /**
     * This runs from onPause, onStop and onDestroy, so it may run several times in a row. The
     * null-safe calls also cover a connection that was never built.
     */
    private fun disposeConnection() {
        connectionDisposable?.dispose()
        methodInvokeDisposable?.dispose()
        hubConnection?.stop()
        // The stop completes later, so the connection is dropped at once for onResume to see it
        // gone, and so is the link that names it.
        hubConnection = null
        link = ""
        progressBar.visibility = View.VISIBLE
        qrCodeImageView.visibility = View.GONE
    }


    override fun onResume() {
        super.onResume()
        // disposeConnection drops the connection on pause, so every resume after a pause reaches
        // initSignalR.
        if (hubConnection?.connectionState != HubConnectionState.CONNECTED) {
            initSignalR()
        }
    }


    protected fun processFailedRequest(reason: String) {

        val failedRequestIntent =
            Intent(this@ScanOptionsActivity.applicationContext, VerificationDeniedResultActivity::class.java)
        // The denied screen reads the text under the "reason" key.
        failedRequestIntent.putExtra("reason", reason)
        failedRequestIntent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(failedRequestIntent)
        finish()

    }


    protected fun processSuccessRequest() {

        val successRequestIntent =
            Intent(this@ScanOptionsActivity.applicationContext, VerificationSuccessResultActivity::class.java)
        successRequestIntent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(successRequestIntent)
        finish()

    }


    /**
     * Show ID Scanning
     */
    private fun processIDScanning(requestId: String) {
        val idOption = Intent(this@ScanOptionsActivity.applicationContext, ScanIdOptionsActivity::class.java)
        // Always passed an empty id here; like the other exits it forwards the result target.
        idOption.putExtra("REQUEST_ID", requestId)
        idOption.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(idOption)

        this@ScanOptionsActivity.finish()
    }

}

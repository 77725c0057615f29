/*
 * Shows a QR code so that a second device can take over an age check, then waits on a SignalR hub
 * for the outcome and opens the matching result screen. On first creation, initSignalR starts the
 * hub connection and asks the hub for this connection's ID. It builds the link from that ID and
 * draws the link as a QR code. It also registers handlers for the hub events that say a scan has
 * begun and that report its result. The initialized flag and the link are saved with the instance
 * state; the connection closes with the activity, so a recreated one connects again and draws a
 * new code.
 */
package ai.dorvotra.ageverification.activities

import ai.dorvotra.ageverification.R
import ai.dorvotra.ageverification.constants.ConfigConstants
import ai.dorvotra.ageverification.constants.Status
import ai.dorvotra.ageverification.session.SessionData
import ai.dorvotra.ageverification.utils.ActivityUtil
import ai.dorvotra.ageverification.utils.QRCodeUtil
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import io.reactivex.rxjava3.disposables.Disposable

class ScanQR_CodeActivity : AppCompatActivity() {

    lateinit var qrCodeImageView: ImageView
    lateinit var progressBar: ProgressBar

    private var hubConnection: HubConnection? = null
    private var connectionDisposable: Disposable? = null
    private var methodInvokeDisposable: Disposable? = null
    /**
     * Stays empty until the hub returns a connection ID, and is restored from the saved state on
     * recreation.
     */
    var link = ""
    /**
     * Set before the connection is built, so a second initSignalR call on the same instance does
     * not open a second connection.
     */
    private var connectionAlreadyInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_scan_qr_code)

        // With no bundle (first launch) this is false; a recreated activity has no hubConnection
        // yet. In both cases the hub connection is opened.
        connectionAlreadyInitialized = savedInstanceState?.getBoolean("connectionInitialized") ?: false
        link = savedInstanceState?.getString("link", "") ?: ""

        qrCodeImageView = findViewById(R.id.imageview_qr_code)
        progressBar = findViewById(R.id.progress_loader)
        ActivityUtil.initBackButton(this)
        initSignalR()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("connectionInitialized", connectionAlreadyInitialized)
        outState.putString("link", link)
    }

    private fun initSignalR() {
        if (!connectionAlreadyInitialized || hubConnection == null) {
            connectionAlreadyInitialized = true
            val hubUrl = System.getProperty("ageverification.hubUrl") ?: "https://agecheck.example:5003"
            hubConnection = HubConnectionBuilder.create("$hubUrl/qrcode")
                .build()

            // The ID request and the event handlers are set up only inside the start success
            // callback, so they run on a connected hub; a start error opens the denied screen.
            connectionDisposable = hubConnection?.start()?.subscribe({
                methodInvokeDisposable = hubConnection
                    ?.invoke(String::class.java, "GetConnectionId")
                    ?.subscribe({ result ->
                        // Puts the connection ID returned by the hub into the query string, so the
                        // scan result can be routed back to this connection.
                        link = "$hubUrl/api/AgeVerification/SendToMobile?connectionId=$result&clientId=${SessionData.clientId}"
                        // Hub callbacks do not run on the main thread, so view changes are posted
                        // to it.
                        this@ScanQR_CodeActivity.runOnUiThread {
                            progressBar.visibility = View.GONE
                            qrCodeImageView.visibility = View.VISIBLE
                            QRCodeUtil.generateQRCode(link)?.let {
                                qrCodeImageView.setImageBitmap(it)
                            }
                        }
                    }, { error ->
                        println("Error calling GetConnectionId: ${error.message}")
                        this@ScanQR_CodeActivity.runOnUiThread { processFailedRequest("Network failure!") }
                    })

                // When a scan starts on the other device, the QR code is swapped back for the
                // progress bar.
                hubConnection?.on("NotifyForStart", {
                    this@ScanQR_CodeActivity.runOnUiThread {
                        progressBar.visibility = View.VISIBLE
                        qrCodeImageView.visibility = View.GONE
                    }
                })

                // Routes the scan outcome to success, ID scanning or denial
                hubConnection?.on("ScanComplete", { status, isSpoof, ageFromApi ->
                    if (status == Status.SUCCESS && isSpoof == 0) {
                        // Only SUCCESS with isSpoof 0 counts as verified; SUCCESS with any other
                        // isSpoof value, or a status matching neither constant, hits no branch and
                        // the screen stays as it is.
                        processSuccessRequest()
                    } else if (status == Status.FAILURE && isSpoof == 0 && ageFromApi < ConfigConstants.MIN_AGE) {
                        // A FAILURE with isSpoof 0 and an age below ConfigConstants.MIN_AGE falls
                        // back to ID scanning with an empty request ID.
                        processIDScanning("")
                    } else if (status == Status.FAILURE) {
                        // Any other FAILURE ends here: isSpoof 0 with an age at or above MIN_AGE
                        // gives "Unknown!", while isSpoof 1 gives "Spoof detected!" whatever the
                        // age.
                        val reason = if (isSpoof == 1) {
                            "Spoof detected!"
                        } else {
                            "Unknown!"
                        }

                        processFailedRequest(reason)
                    }
                }, String::class.java, Int::class.java, Int::class.java)

            }, { error ->
                println("Error starting connection: ${error.message}")
                this@ScanQR_CodeActivity.runOnUiThread { processFailedRequest("Network failure!") }
            })
        } else {
            // A second call on an activity that already has its connection does not contact the
            // hub, and the QR code is redrawn from the link.
            progressBar.visibility = View.GONE
            qrCodeImageView.visibility = View.VISIBLE
            QRCodeUtil.generateQRCode(link)?.let {
                qrCodeImageView.setImageBitmap(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops pending callbacks from touching the views of a destroyed activity;
        // stop() is subscribed so that the stop actually runs.
        connectionDisposable?.dispose()
        methodInvokeDisposable?.dispose()
        hubConnection?.stop()?.subscribe()
    }

    protected fun processFailedRequest(reason: String) {
        val intent = Intent(applicationContext, VerificationDeniedResultActivity::class.java)
        intent.putExtra("reason", reason)
        // Passes this activity's result target on, so the denied screen's result goes to whoever
        // started this one; finish then removes this screen.
        intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(intent)
        finish()
    }

    // Processes a successful verification outcome
    protected fun processSuccessRequest(){
        val intent = Intent(applicationContext, VerificationSuccessResultActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(intent)
        finish()
    }

    // Launches the ID scanning activity
    private fun processIDScanning(requestId: String){
        // Like the two result screens, the ID scan gets this activity's result target.
        val intent = Intent(applicationContext, ScanIdOptionsActivity::class.java)
        intent.putExtra("REQUEST_ID", requestId)
        intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
        startActivity(intent)
        finish()
    }
}

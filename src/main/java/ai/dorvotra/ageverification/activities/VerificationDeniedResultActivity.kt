/*
 * Shows why an age check was denied. When the user taps the button, it returns a not-verified
 * result with that reason to the caller and clears the stored scanned image.
 */
package ai.dorvotra.ageverification.activities

import ai.dorvotra.ageverification.R
import ai.dorvotra.ageverification.constants.LocalStorageKey
import ai.dorvotra.ageverification.storage.LocalStorage
import ai.dorvotra.ageverification.utils.ActivityUtil
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class VerificationDeniedResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_verification_denied_result)
        val deniedButton = findViewById<Button>(R.id.button_denied)

        val reason = intent.getStringExtra("reason")

        // The reason text is replaced only when the extra is present and non-empty; otherwise the
        // layout's own text stays.
        if(reason?.isNotEmpty() == true) {
            findViewById<TextView>(R.id.textview_denied_reason)?.let { deniedReasonTextView ->
                deniedReasonTextView.text = reason
            }
        }

        // Return the denial result to the caller
        deniedButton.setOnClickListener {
            tryAgain(reason)
        }

        ActivityUtil.initBackButton(this)
    }

    /**
     * Returns isVerified false with the same reason, which may be null, under RESULT_OK; the
     * caller tells success from denial by isVerified, not by the result code.
     */
    private fun tryAgain(reason: String?) {
        val resultIntent = Intent()
        resultIntent.putExtra("isVerified", false)
        resultIntent.putExtra("reason", reason)
        LocalStorage.clearString(this, LocalStorageKey.SCANNED_IMAGE)
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}

/*
 * Confirms a successful age check. Tapping continue returns isVerified true with the reason "Age
 * verified." under RESULT_OK, clears the stored scanned image and closes the screen.
 */
package ai.dorvotra.ageverification.activities

import ai.dorvotra.ageverification.R
import ai.dorvotra.ageverification.constants.LocalStorageKey
import ai.dorvotra.ageverification.storage.LocalStorage
import ai.dorvotra.ageverification.utils.ActivityUtil
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class VerificationSuccessResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_success_verification_result)

        val button = findViewById<Button>(R.id.button_success_continue)

        button.setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra("isVerified", true)
            resultIntent.putExtra("reason", "Age verified.")
            // Both result screens clear the scanned image from local storage before returning,
            // whichever outcome they report.
            LocalStorage.clearString(this, LocalStorageKey.SCANNED_IMAGE)
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        ActivityUtil.initBackButton(this)
    }
}

package ai.dorvotra.ageverification.utils

import ai.dorvotra.ageverification.R
import android.view.View
import androidx.activity.ComponentActivity

object ActivityUtil {
    /**
     * Makes the layout's back control (button_back) go back, as the system back does.
     */
    fun initBackButton(activity: ComponentActivity) {
        activity.findViewById<View>(R.id.button_back)?.setOnClickListener {
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}

/*
 * The single activity hosts the Compose UI and passes on deep links. Intents with the app's own
 * scheme, from the launch or any later onNewIntent, are put in returns, which AppRoot watches. The
 * language is loaded before any UI is built. At first launch a language picker stands in for
 * AppRoot until a choice is made. Each resume also tells the update check.
 */
package com.garvovia.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.garvovia.app.data.AppUpdates
import com.garvovia.app.data.Lang
import com.garvovia.app.ui.AppRoot
import com.garvovia.app.ui.components.FirstLaunchLanguage
import com.garvovia.app.ui.theme.GarvoviaTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  // Deep links with the app's own scheme, parked here for the UI to consume.
  val returns = MutableStateFlow<Uri?>(null)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Edge-to-edge with transparent system bars.
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
    )
    super.onCreate(savedInstanceState)
    Lang.init(applicationContext)   // the saved language drives every string from frame one
    take(intent)
    setContent {
      GarvoviaTheme {
        // Pick your language before anything else — once, at first launch.
        val chosen = remember { mutableStateOf(Lang.chosen(applicationContext)) }
        if (chosen.value) AppRoot(returns) else FirstLaunchLanguage { chosen.value = true }
      }
    }
  }

  // Tell the update check the app has come back to the foreground.
  override fun onResume() {
    super.onResume()
    lifecycleScope.launch { AppUpdates.onForeground(applicationContext) }
  }

  /**
   * getIntent is not updated here, so a later link reaches the UI only through returns.
   */
  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); take(intent) }

  private fun take(intent: Intent?) {
    // A null intent, no data or another scheme leaves the current value unchanged.
    if (intent?.data?.scheme == "com.garvovia.app") returns.value = intent.data
  }
}

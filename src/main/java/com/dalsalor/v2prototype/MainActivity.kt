/*
 * Hosts the React Native root component "main" and turns push notifications that carry a url extra
 * into view intents before the base activity handles them. Both onCreate and onNewIntent rewrite
 * the intent first, so a cold start and an already running task see the same link.
 */
package com.dalsalor.v2prototype

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    applyPushLink(intent)
    setTheme(R.style.AppTheme)
    // Passing null instead of savedInstanceState means no saved state reaches the base activity
    // when it is recreated.
    super.onCreate(null)
  }

  override fun onNewIntent(intent: Intent) {
    applyPushLink(intent)
    super.onNewIntent(intent)
  }

  private fun applyPushLink(intent: Intent?) {
    val url = intent?.getStringExtra("url") ?: return
    // Only URLs with this prefix become ACTION_VIEW data; any other url extra leaves the intent
    // unchanged.
    if (!url.startsWith("blondeiconphonev2://")) return
    intent.action = Intent.ACTION_VIEW
    intent.data = Uri.parse(url)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
        this, false,
        object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled){})
  }

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 (R) and older, back moves the task to the background, and the default handling
    // runs only if that move fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}

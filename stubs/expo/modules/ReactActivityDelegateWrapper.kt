// Stand-in for Expo's ReactActivityDelegateWrapper: passes the lifecycle on to the wrapped delegate.
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

/**
 * Hands onCreate, onNewIntent and onBackPressed straight to the wrapped delegate; unlike Expo's
 * wrapper, it runs no lifecycle listeners from Expo packages.
 */
class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onNewIntent(intent: Intent?) = delegate.onNewIntent(intent)
  override fun onBackPressed() = delegate.onBackPressed()
}

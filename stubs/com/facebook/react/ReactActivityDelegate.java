// Stand-in for React Native's ReactActivityDelegate: it would load the JavaScript app and render
// the main component; here there is no JavaScript, so it only keeps what it was given.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {}

  public boolean onNewIntent(Intent intent) {
    return false;
  }

  /** Nothing on the JavaScript side handles back presses here. */
  public boolean onBackPressed() {
    return false;
  }
}

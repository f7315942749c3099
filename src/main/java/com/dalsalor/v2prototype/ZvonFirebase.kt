/*
 * Initializes the default Firebase app at most once, and only when a google_app_id string resource
 * exists; returns false if that resource is absent or initialization throws.
 */
package com.dalsalor.v2prototype

import android.content.Context
import com.google.firebase.FirebaseApp

object ZvonFirebase {
  fun ensure(context: Context): Boolean {
    val resourceId = context.resources.getIdentifier("google_app_id", "string", context.packageName)
    if (resourceId == 0) return false
    return try {
      if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
      true
    } catch (_: Exception) {
      false
    }
  }
}

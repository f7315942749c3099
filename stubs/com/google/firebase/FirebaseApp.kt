// Stand-in for Firebase's FirebaseApp (Firebase is not served whole from the registries here):
// the default app, initialized from the app's google_app_id string resource when it has one.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationId: String) {
  companion object {
    private val apps = mutableListOf<FirebaseApp>()

    @JvmStatic
    fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

    /** Returns null, initializing nothing, when the app has no google_app_id. */
    @JvmStatic
    fun initializeApp(context: Context): FirebaseApp? {
      val id = context.resources.getIdentifier("google_app_id", "string", context.packageName)
      if (id == 0) return null
      return FirebaseApp(context.getString(id)).also { synchronized(apps) { apps.add(it) } }
    }

    @JvmStatic
    fun getInstance(): FirebaseApp =
      synchronized(apps) { apps.firstOrNull() } ?: throw IllegalStateException("Default FirebaseApp is not initialized")
  }
}

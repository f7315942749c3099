// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the registration token is made here
// for this app's instance (no server is reached), one per process.
package com.google.firebase.messaging

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
  private val token: String by lazy {
    val instance = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    Base64.encodeToString(instance, flags) + ":" + Base64.encodeToString(app.applicationId.toByteArray(), flags)
  }

  fun getToken(): Task<String> = Task { token }

  companion object {
    private var instance: FirebaseMessaging? = null

    @JvmStatic
    @Synchronized
    fun getInstance(): FirebaseMessaging =
      instance ?: FirebaseMessaging(FirebaseApp.getInstance()).also { instance = it }
  }
}

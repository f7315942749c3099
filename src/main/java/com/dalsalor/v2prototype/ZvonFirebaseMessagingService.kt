/*
 * Turns incoming FCM messages into local notices: type "sms" needs a conversationId, and type
 * "call" shows an incoming call. Data fields win over notification fields, and any other type is
 * ignored.
 */
package com.dalsalor.v2prototype

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.zvonsip.ZvonNotices

class ZvonFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    val title = data["title"] ?: message.notification?.title ?: "ZVON"
    val body = data["body"] ?: message.notification?.body ?: ""
    when (data["type"]) {
      "sms" -> {
        val conversationId = data["conversationId"] ?: return
        ZvonNotices.showSms(this, conversationId, title, body)
      }
      "call" -> ZvonNotices.showIncoming(this, data["caller"] ?: title, data["line"] ?: "")
    }
  }
}

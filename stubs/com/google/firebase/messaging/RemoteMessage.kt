// Stand-in for Firebase's RemoteMessage: a push message's data and its notification payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
  class Notification(val title: String?, val body: String?)
}

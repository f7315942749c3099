/*
 * Robolectric tests of the app-level parts around the SIP module. They check how push messages
 * become notifications, how the main activity turns a url extra into a view intent, and how
 * Firebase is started with the application and reported to the JavaScript side through
 * pushRegistration.
 */
package com.dalsalor.v2prototype

import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleHost
import expo.modules.zvonsip.JsSide
import expo.modules.zvonsip.ZvonNotices
import expo.modules.zvonsip.ZvonSipModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSideTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun pushesPostTheirNotifications() {
    val service = Robolectric.buildService(ZvonFirebaseMessagingService::class.java).create().get()
    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    fun push(vararg data: Pair<String, String>, title: String? = null) =
      service.onMessageReceived(RemoteMessage(mapOf(*data), title?.let { RemoteMessage.Notification(it, null) }))
    // An sms push with no conversationId and a push of an unknown type both post nothing, which
    // the count of 0 then confirms.
    push("type" to "sms", "title" to "T")
    push("type" to "fax", "conversationId" to "c1")
    assertEquals(0, nm.size())
    push("type" to "sms", "conversationId" to "c1", "title" to "Ann", "body" to "hi")
    push("type" to "sms", "conversationId" to "c2", title = "Bob")
    push("type" to "sms", "conversationId" to "c3")
    // Each sms notice is looked up with its conversationId's hashCode as the notification id. The
    // title comes from the data title, then the notification title, then ZVON.
    val sms = listOf("c1", "c2", "c3").map { nm.getNotification(it.hashCode()) }
    assertEquals(listOf("Ann", "Bob", "ZVON"), sms.map { shadowOf(it).contentTitle })
    // The first notice opens the app's messages deep link for its conversation.
    assertEquals("blondeiconphonev2://messages/c1", shadowOf(sms[0].contentIntent).savedIntent.dataString)
    // A call push posts the ringing notice under INCOMING_ID. The notice is titled with the caller
    // and has Decline and Answer actions, in that order.
    push("type" to "call", "caller" to "+7916", "line" to "101")
    val ring = nm.getNotification(ZvonNotices.INCOMING_ID)
    assertEquals(listOf("+7916", "Decline", "Answer"), listOf(shadowOf(ring).contentTitle) + ring.actions.map { it.title })
  }

  @Test
  fun ownLinksInTheUrlExtraBecomeViewIntents() {
    val link = "blondeiconphonev2://messages/7"
    val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", link)).setup()
    val activity = controller.get()
    // A link in the app's own scheme, passed in the url extra, turns the intent into ACTION_VIEW
    // with that link as data. This happens at launch and again on newIntent.
    assertEquals(listOf(Intent.ACTION_VIEW, link), listOf(activity.intent.action, activity.intent.dataString))
    assertEquals(R.style.AppTheme, activity.themeResId)
    val next = Intent().putExtra("url", "$link/2")
    val other = Intent("x").putExtra("url", "https://example.org/")
    controller.newIntent(next).newIntent(other)
    // A foreign https link leaves that intent's action and data as they were.
    assertEquals(listOf(Intent.ACTION_VIEW, "$link/2", "x", null), listOf(next.action, next.dataString, other.action, other.data))
  }

  @Test
  fun firebaseStartsOnceWithTheApp() {
    val apps = { FirebaseApp.getApps(app).size }
    // MainApplication has already started Firebase by the time the test runs, so ensure returns
    // true and the app count stays at 1.
    assertEquals(listOf(true, 1, true, 1), listOf(app is MainApplication, apps(), ZvonFirebase.ensure(app), apps()))
    val token = Tasks.await(FirebaseMessaging.getInstance().getToken())
    assertEquals(mapOf("ok" to true, "token" to token), JsSide.await(JsSide.start { _, _ -> }.call("pushRegistration")))
    // A context that reports a different package name makes ensure return false. pushRegistration
    // then answers with ok false and firebase_not_configured instead of a token.
    val bare = object : ContextWrapper(app) { override fun getPackageName() = "none" }
    val reply = JsSide.await(ModuleHost(ZvonSipModule(), AppContext(bare)).call("pushRegistration"))
    assertEquals(listOf(false, mapOf("ok" to false, "reason" to "firebase_not_configured")), listOf(ZvonFirebase.ensure(bare), reply))
  }
}

/*
 * Tests registration against the proxy. A wrong password fails, UDP transport is refused, and the
 * right password answers the digest challenge with 200. The voice service that the engine then
 * starts posts its ongoing notice.
 */
package expo.modules.zvonsip

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SipRegisterTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun registerAnswersTheChallengeAndStartsTheVoiceService() {
    val js = SipTestBed.Js()
    assertEquals(false, js.register("201", "wrong")["ok"])
    val udp = runCatching { js.call("registerAccount", mapOf("server" to "127.0.0.1", "username" to "201", "transport" to "udp")) }
    // A UDP transport is refused with an exception, not with an ok-false map like the wrong
    // password.
    assertEquals("sip_udp_not_in_stage_3b2", udp.exceptionOrNull()?.message)
    val result = js.register("201")
    assertEquals(true, result["ok"])
    assertEquals(200, result["statusCode"])
    js.awaitState("registered")
    // The failed attempt leaves its own registering and failed states before the successful pair.
    assertEquals(listOf("registering", "failed", "registering", "registered"), js.states)
    // Android starts the service that the engine asked for.
    val started = shadowOf(app).nextStartedService
    assertEquals(ZvonVoiceService::class.java.name, started.component!!.className)
    // Robolectric only records the startService request, so the test creates the service and runs
    // onStartCommand itself to get the notice.
    Robolectric.buildService(ZvonVoiceService::class.java, started).create().startCommand(0, 1)
    val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ZvonNotices.VOICE_ID)
    assertEquals("Line registered", shadowOf(notice).contentText)
    assertTrue(notice.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
  }
}

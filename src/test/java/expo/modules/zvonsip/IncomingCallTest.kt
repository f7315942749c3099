/*
 * Checks that a ringing SIP call can be answered or declined from outside the app, both through
 * the actions of the incoming-call notice and through the Telecom Connection. Each test registers
 * its own line through SipTestBed and has a SIPp caller ring it. It then checks what the caller
 * received and the onSipState events the JS side saw.
 */
package expo.modules.zvonsip

import android.app.NotificationManager
import android.telecom.Connection
import android.telecom.TelecomManager
import expo.modules.zvonsip.SipTestBed.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val tm = shadowOf(app.getSystemService(TelecomManager::class.java))

  @Test
  fun ringingNoticeActionsAnswerAndDecline() {
    val js = SipTestBed.Js().also { it.register("311") }
    fun fire(label: String) {
      until("ringing notice") { nm.getNotification(ZvonNotices.INCOMING_ID) != null }
      // Sending the action's PendingIntent and idling the looper must remove the ringing notice.
      nm.getNotification(ZvonNotices.INCOMING_ID).actions.first { it.title == label }.actionIntent.send()
      JsSide.idle()
      assertNull(nm.getNotification(ZvonNotices.INCOMING_ID))
    }
    var sipp = js.ring("311")
    fire("Answer")
    js.awaitState("active")
    until("call screen") {
      // Answering from the notice also opens the in-call screen by deep link. The sequence reads
      // each started activity until one matches or none are left.
      generateSequence { shadowOf(app).nextStartedActivity }.any { it.dataString == "blondeiconphonev2://active-call?name=caller&incoming=1" }
    }
    js.awaitState("ended")
    assertEquals(0, sipp.await())
    sipp = js.ring("311")
    fire("Decline")
    js.awaitState("declined")
    assertTrue("SIP/2.0 486" in sipp.messages)
  }

  @Test
  fun telecomConnectionFollowsTheSipCall() {
    val js = SipTestBed.Js().also { it.register("312") }
    fun connection(calls: Int): Connection {
      // Telecom keeps each incoming call, so the count reaches 1, 2 and 3 over the three rings.
      until("telecom call") { tm.allIncomingCalls.size == calls }
      return tm.allowIncomingCall(tm.lastIncomingCall)!!
    }
    var sipp = js.ring("312")
    var c = connection(1)
    assertEquals(listOf(Connection.STATE_RINGING, "caller → 312"), listOf(c.state, c.callerDisplayName))
    c.onReject()
    js.awaitState("declined")
    assertEquals(Connection.STATE_DISCONNECTED, c.state)
    assertTrue("SIP/2.0 486" in sipp.messages)
    sipp = js.ring("312")
    c = connection(2)
    // The notices are cleared first, so the next check shows that onAnswer alone leaves the SIP
    // call ringing and posts no new ringing notice. answerIncoming then answers the call.
    app.getSystemService(NotificationManager::class.java)!!.cancelAll()
    c.onAnswer()
    assertEquals("incoming" to true, SipEngine.snapshot()["state"] to (nm.getNotification(ZvonNotices.INCOMING_ID) != null))
    js.call("answerIncoming")
    js.awaitState("ended")
    assertEquals(listOf(0, Connection.STATE_DISCONNECTED), listOf(sipp.await(), c.state))
    sipp = js.ring("312")
    c = connection(3)
    js.call("answerIncoming")
    // Disconnecting from Telecom makes the line send BYE to the caller, which the trace regex
    // checks.
    c.onDisconnect()
    js.awaitState("ended")
    assertTrue(Regex("received \\[\\d+] bytes :\\s+BYE ") in sipp.messages)
  }
}

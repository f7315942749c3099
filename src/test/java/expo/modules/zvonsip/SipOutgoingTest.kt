/*
 * Tests calls the app places through the proxy to a SIPp far end on UDP 5070 that echoes RTP. The
 * cases are an answered call with media both ways, mute, DTMF and BYE, and a busy reply on the
 * selected of two lines. They also cover hanging up during long ringing, a connection that closes
 * during an INVITE, and the refusals when invite is not armed or there is no call.
 */
package expo.modules.zvonsip

import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class SipOutgoingTest {
  private val js = SipTestBed.Js()

  private fun snapshot() = js.call("snapshot") as Map<*, *>

  private fun packets(direction: String) = (snapshot()[direction] as Map<*, *>)["packets"] as Int

  @Test
  fun callCarriesPcmuBothWaysWithDtmfMuteAndBye() {
    js.register("301")
    js.call("selectOutbound", "301")
    val far = SipTestBed.farEnd("uas_200.xml")
    val heard = AtomicReference(ByteArray(0))
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> heard.set(data) }
    // The second argument true arms the invite; with false, the call is refused, as the last test
    // shows.
    val result = js.call("invite", "102", true) as Map<*, *>
    assertEquals(200, result["statusCode"])
    // States from before calling belong to registration, so they are dropped. distinct folds
    // repeated states into one.
    assertEquals(listOf("calling", "ringing", "active"), js.states.dropWhile { it != "calling" }.distinct())
    Thread.sleep(300)
    // Packet counts are taken twice, 300 ms apart, and both must grow, which shows RTP is flowing
    // in each direction.
    val (sent, received) = packets("outbound") to packets("inbound")
    Thread.sleep(300)
    assertTrue(packets("outbound") > sent && packets("inbound") > received)
    assertEquals(true, snapshot()["mediaReady"])
    // The far end echoes our tone back; once muted, it echoes silence.
    assertTrue(heard.get().any { it != 0.toByte() })
    js.call("setMuted", true)
    Thread.sleep(300)
    // Playback goes on while muted, and only its content becomes silence.
    assertTrue(heard.get().isNotEmpty() && heard.get().all { it == 0.toByte() })
    assertEquals(mapOf("sent" to true, "method" to "sip-info", "digit" to "5"), js.call("sendDtmf", "5"))
    // A two-digit string is refused with invalid_digit, while the single digit above is sent.
    assertEquals("invalid_digit", (js.call("sendDtmf", "55") as Map<*, *>)["reason"])
    js.call("hangup")
    assertEquals("ended", js.states.last())
    val messages = far.messages
    assertTrue(messages.contains("ACK sip:102@") && messages.contains("Signal=5") && messages.contains("BYE sip:102@"))
  }

  @Test
  fun selectedLineCallsABusyFarEnd() {
    js.register("311")
    js.register("312")
    js.call("selectOutbound", "312")
    val far = SipTestBed.farEnd("uas_486.xml")
    assertEquals(486, (js.call("invite", "103", true) as Map<*, *>)["statusCode"])
    assertEquals("declined", js.states.last())
    assertTrue(far.messages.contains("From: <sip:312@127.0.0.1>"))
    assertEquals(0, far.await())
  }

  @Test
  fun hangupAfterLongRingingCancelsTheInvite() {
    js.register("321")
    js.call("selectOutbound", "321")
    val far = SipTestBed.farEnd("uas_ring_cancel.xml")
    // host.call returns the pending future at once, so the test can hang up while the invite is
    // still waiting.
    val invite = js.host.call("invite", listOf("104", true))
    js.awaitState("ringing")
    // The far end rings for longer than one 20 s wait for a reply.
    Thread.sleep(21_000)
    js.call("hangup")
    assertEquals(487, (JsSide.await(invite) as Map<*, *>)["statusCode"])
    // cancelled and no-answer are both emitted, in either order, as the last two states.
    assertEquals(setOf("cancelled", "no-answer"), js.states.takeLast(2).toSet())
    assertEquals(0, far.await())
  }

  @Test
  fun inviteWhoseConnectionClosesFailsAndFreesTheLine() {
    js.register("331")
    js.call("selectOutbound", "331")
    // The proxy answers number 0 with 100 Trying and closes the connection.
    assertTrue(runCatching { js.call("invite", "0", true) }.isFailure)
    js.awaitState("failed")
    assertEquals("failed", snapshot()["state"])
  }

  @Test
  fun unarmedInviteAndCallessControlsAreRefused() {
    val error = runCatching { js.call("invite", "102", false) }.exceptionOrNull()
    assertEquals("invite_not_armed", error?.message)
    assertEquals("no_sip_dialog", (js.call("sendDtmf", "1") as Map<*, *>)["reason"])
    // Audio routing works without a call: earpiece by default, and speaker on request, which the
    // snapshot shows as speakerRequested.
    assertEquals("earpiece", (js.call("prepareAudio") as Map<*, *>)["route"])
    assertEquals("speaker", (js.call("setSpeaker", true) as Map<*, *>)["route"])
    assertEquals(true, snapshot()["speakerRequested"])
  }
}

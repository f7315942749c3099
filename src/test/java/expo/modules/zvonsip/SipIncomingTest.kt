/*
 * Covers calls that reach a registered line from a SIPp caller through the proxy. It checks
 * answering, DTMF sent by INFO, a second caller while the line is busy, declining, the caller's
 * CANCEL, and the module's name and constants. Each test uses its own number, so its registration
 * does not mix with the others.
 */
package expo.modules.zvonsip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SipIncomingTest {
  private val js = SipTestBed.Js()

  @Test
  fun answeredCallCarriesDtmfUntilTheCallersBye() {
    js.register("401")
    val caller = js.ring("401")
    val ringing = js.call("snapshot") as Map<*, *>
    assertEquals(listOf("caller", "401", "inbound"), listOf(ringing["incomingFrom"], ringing["incomingTo"], ringing["direction"]))
    assertEquals(true, (js.call("answerIncoming") as Map<*, *>)["ok"])
    // Gives RTP time to flow before mediaReady and the outbound packet count are read.
    Thread.sleep(200)
    val active = js.call("snapshot") as Map<*, *>
    assertEquals(true, active["mediaReady"])
    assertTrue((active["outbound"] as Map<*, *>)["packets"] as Int > 0)
    assertEquals(mapOf("sent" to true, "method" to "sip-info", "digit" to "7"), js.call("sendDtmf", "7"))
    // A second caller while a call is active gets 486 Busy Here. The first call's state and caller
    // stay unchanged.
    val second = SipTestBed.caller("uac_call.xml", "401", mediaPort = "6200", from = "second")
    assertTrue(second.messages.contains("SIP/2.0 486 Busy Here"))
    assertEquals("active", js.states.last())
    assertEquals("caller", (js.call("snapshot") as Map<*, *>)["incomingFrom"])
    js.awaitState("ended")
    // The caller's scenario passes only with our 200 and the 200s to its OPTIONS and BYE; its -aa
    // answers our INFO, which must reach it within the dialog.
    val messages = caller.messages
    assertEquals(0, caller.await())
    assertTrue(messages.contains("SIP/2.0 180 Ringing") && messages.contains("a=rtpmap:0 PCMU/8000"))
    assertTrue(messages.contains("INFO sip:caller@") && messages.contains("Signal=7"))
  }

  @Test
  fun declinedCallGetsBusyHere() {
    js.register("402")
    val caller = js.ring("402")
    // declineIncoming answers the ringing INVITE with 486 Busy Here and reports declined.
    js.call("declineIncoming")
    assertEquals("declined", js.states.last())
    assertTrue(caller.messages.contains("SIP/2.0 486 Busy Here"))
  }

  @Test
  fun callersCancelEndsTheRinging() {
    js.register("403")
    // In the uac_cancel.xml scenario the caller cancels before any answer. The line replies 487
    // and reports cancelled.
    val caller = SipTestBed.caller("uac_cancel.xml", "403")
    js.awaitState("cancelled")
    assertEquals(0, caller.await())
    assertTrue(caller.messages.contains("SIP/2.0 487 Request Terminated"))
  }

  @Test
  fun availabilityAndConstants() {
    assertEquals(true, js.call("isAvailable"))
    assertEquals("ZvonSip", js.host.definition.name)
    // These constants are fixed values that the JS side reads, with no call needed.
    assertEquals(mapOf("implementation" to "zvon-native-tcp-digest", "codec" to "g711u", "dtmf" to "sip-info"), js.host.definition.constants)
  }
}

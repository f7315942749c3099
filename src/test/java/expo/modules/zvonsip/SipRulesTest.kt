/*
 * Plain JVM unit tests of the SIP helpers, with no network. They cover stream framing and header
 * parsing, the digest response, the SDP codec and address choice, RTP packets with µ-law audio,
 * and replies built from a request.
 */
package expo.modules.zvonsip

import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SipRulesTest {
  /**
   * A sample INVITE with two Via headers written in different case, and a body of é. That body is
   * 2 bytes in UTF-8, so the Content-Length of 2 counts bytes, not characters.
   */
  private val invite = "INVITE sip:101@h SIP/2.0\r\nVia: SIP/2.0/TCP a;branch=z9hG4bK1\r\nvia: SIP/2.0/UDP b\r\n" +
    "From: <sip:+79161234567@h>;tag=f1\r\nTo: <sip:101@h>\r\nCall-ID: c1\r\nCSeq: 2 INVITE\r\nContent-Length: 2\r\n\r\né"

  @Test
  fun codecFramesTheStreamByContentLengthAndParsesHeaders() {
    // The stream starts with a keep-alive CRLF and ends in the middle of a header. extract
    // therefore returns only the INVITE and keeps the partial 180 for the next call.
    val stream = ("\r\n" + invite + "SIP/2.0 180 Ringing\r\nTo: <sip:x@h>;tag=t9\r\nContent-Le").toByteArray()
    val (messages, rest) = SipCodec.extract(stream)
    assertEquals(listOf(invite), messages)
    // Appending the rest completes the 180 with no body and leaves no bytes behind.
    val (more, none) = SipCodec.extract(rest + "ngth: 0\r\n\r\n".toByteArray())
    assertEquals(0, none.size)
    val ringing = SipCodec.parse(more.single())
    assertEquals(180 to "Ringing", ringing.statusCode to ringing.reason)
    assertEquals("t9", ringing.tag("to"))
    val request = SipCodec.parse(invite)
    assertEquals(listOf("INVITE", "sip:101@h", "é"), listOf(request.method, request.uri, request.body))
    // Both Via values are kept under the one lower-case key, in arrival order.
    assertEquals(2, request.headers["via"]?.size)
    assertEquals("2 INVITE", request.header("cseq"))
  }

  @Test
  fun digestFollowsRfc2617() {
    val challenge = SipDigest.parseDigest("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", algorithm=MD5")
    assertEquals("auth,auth-int", challenge["qop"])
    assertEquals("MD5", challenge["algorithm"])
    // Only auth is passed as qop, even though the challenge offers two values.
    val response = SipDigest.response("Mufasa", "Circle Of Life", challenge["realm"]!!, challenge["nonce"]!!, "GET", "/dir/index.html", "auth", "00000001", "0a4f113b")
    assertEquals("6629fae49393a05397450978507c4ef1", response)
    assertEquals("SIP/2.0/TCP a;branch=z9hG4bK1", SipDigest.parseHeader(invite, "VIA"))
  }

  @Test
  fun sdpPrefersPcmuAndTheMediaAddress() {
    // The m line offers PCMA first, yet PCMU is chosen. The c line after the m line wins over the
    // session-level one.
    val offer = "v=0\r\nc=IN IP4 10.0.0.1\r\nm=audio 4000 RTP/AVP 8 0 101\r\nc=IN IP4 10.0.0.2\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:0 PCMU/8000\r\n"
    val parsed = SipSdp.parse(offer)
    assertEquals(ParsedAudioSdp("10.0.0.2", 4000, 0, "PCMU", 8000), parsed)
    assertTrue(SipSdp.isNegotiatedPcmu8000(parsed))
    // An offer with only PCMA is not a PCMU 8000 negotiation.
    assertFalse(SipSdp.isNegotiatedPcmu8000(SipSdp.parse("c=IN IP4 10.0.0.1\nm=audio 4000 RTP/AVP 8\na=rtpmap:8 PCMA/8000")))
  }

  @Test
  fun rtpAndPcmuCarryTheVoice() {
    val voice = shortArrayOf(0, 1000, -1000, 32767)
    val packet = SipRtp.build(true, 7, 160, 1, SipPcmu.encode(voice))
    // With the marker flag set and payload type 0, the second header byte is 0x80.
    assertEquals(0x80, packet[1].toInt() and 0xFF)
    val decoded = SipPcmu.decode(SipRtp.payload(packet)!!)
    // µ-law is lossy, so each decoded sample may differ by up to a sixteenth of its size plus 8.
    assertTrue(voice.indices.all { abs(decoded[it] - voice[it]) <= abs(voice[it].toInt()) / 16 + 8 })
    // Sets the RTP padding bit and ends the packet with a padding count of 2. payload must strip
    // those bytes and return the same audio as the unpadded packet.
    val padded = packet.copyOf(packet.size + 2).also { it[0] = (it[0].toInt() or 0x20).toByte(); it[it.size - 1] = 2 }
    assertArrayEquals(SipRtp.payload(packet), SipRtp.payload(padded))
    // µ-law silence is all 0xFF bytes.
    assertTrue(SipPcmu.silence().all { it == 0xFF.toByte() })
  }

  @Test
  fun replyMirrorsTheRequest() {
    val request = SipCodec.parse(invite)
    val reply = SipCodec.parse(SipUas.reply(200, "OK", request, "t1", "<sip:101@h>", "é"))
    assertEquals(request.headers["via"], reply.headers["via"])
    assertEquals("t1", reply.tag("To"))
    assertEquals("2", reply.header("Content-Length"))
    val tagged = SipCodec.parse(invite.replace("To: <sip:101@h>", "To: <sip:101@h>;tag=t1"))
    // If the request's To already has a tag, that tag is kept and the new one is not added.
    assertFalse(SipUas.reply(180, "Ringing", tagged, "t2").contains("t2"))
    // sipUser takes the user part of From, and sipUri takes the bare URI from inside the angle
    // brackets of To.
    assertEquals("+79161234567", SipUas.sipUser(request.header("From")))
    assertEquals("sip:101@h", SipUas.sipUri(request.header("To")))
  }
}

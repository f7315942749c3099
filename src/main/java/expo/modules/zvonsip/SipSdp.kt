/*
 * Writes a fixed PCMU/8000 audio offer and reads the remote audio address, port and codec back
 * from an answer. parse walks the lines in order, so a connection line before the first m=audio
 * gives the session address and a later one the media address, which wins. isNegotiatedPcmu8000
 * then checks that the result is exactly PCMU, payload 0, at 8 kHz.
 */
package expo.modules.zvonsip

import java.util.Locale

/** Minimal SDP for G.711 μ-law (PCMU 8 kHz). */
internal object SipSdp {
  fun buildPcmuOffer(ip: String, port: Int): String {
    // Seconds since the epoch serve as both session id and version in the o= line.
    val sid = System.currentTimeMillis() / 1000
    return listOf(
      "v=0",
      "o=- $sid $sid IN IP4 $ip",
      "s=ZVON",
      "c=IN IP4 $ip",
      "t=0 0",
      "m=audio $port RTP/AVP 0",
      "a=rtpmap:0 PCMU/8000",
      "a=ptime:20",
      "a=sendrecv",
      "",
    ).joinToString("\r\n")
  }

  fun parse(sdp: String): ParsedAudioSdp? {
    // Line endings are normalised first, so CRLF, CR and LF input all split the same way.
    val lines = sdp.replace("\r\n", "\n").replace("\r", "\n").split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    var sessionIp: String? = null
    var mediaIp: String? = null
    var port = 0
    var payload = 0
    var codec = "PCMU"
    var clock = 8000
    var inAudio = false

    for (line in lines) {
      connectionIp(line)?.let { if (inAudio) mediaIp = it else sessionIp = it }
      mediaAudio(line)?.let { (p, pt) ->
        port = p
        payload = pt
        inAudio = true
      }
      rtpmap(line)?.let { (pt, name, hz) ->
        if (name == "PCMU" || pt == payload) {
          payload = pt
          codec = name
          clock = hz
        }
      }
    }
    val ip = mediaIp ?: sessionIp ?: return null
    if (port <= 0) return null
    return ParsedAudioSdp(ip, port, payload, codec, clock)
  }

  fun isNegotiatedPcmu8000(sdp: ParsedAudioSdp?): Boolean =
    sdp != null &&
      sdp.ip.isNotEmpty() &&
      sdp.port > 0 &&
      sdp.payloadType == 0 &&
      sdp.encoding.equals("PCMU", ignoreCase = true) &&
      sdp.clockRate == 8000

  private fun connectionIp(line: String): String? {
    val p = line.tokenize()
    if (p.size >= 3 && p[0].equals("c=in", ignoreCase = true) && p[1].equals("IP4", ignoreCase = true)) {
      // Drops any /ttl suffix and accepts only hosts that contain a dot.
      val host = p[2].substringBefore("/")
      if (host.contains(".")) return host
    }
    return null
  }

  private fun mediaAudio(line: String): Pair<Int, Int>? {
    val p = line.tokenize()
    if (p.size < 4 || !p[0].equals("m=audio", ignoreCase = true)) return null
    val port = p[1].toIntOrNull() ?: return null
    if (port <= 0) return null
    val formats = p.drop(3).mapNotNull { it.toIntOrNull() }
    // Prefers payload 0 when it is listed, else the first numeric format; e.g. "m=audio 4000
    // RTP/AVP 8 0" gives 4000 to 0.
    val pt = if (formats.contains(0)) 0 else formats.firstOrNull() ?: 0
    return port to pt
  }

  private fun rtpmap(line: String): Triple<Int, String, Int>? {
    val p = line.tokenize()
    val first = p.firstOrNull() ?: return null
    if (!first.lowercase(Locale.US).startsWith("a=rtpmap:")) return null
    val pt = first.drop(9).toIntOrNull() ?: return null
    val parts = p.getOrNull(1)?.split("/") ?: return null
    val encoding = parts.firstOrNull()?.uppercase(Locale.US) ?: return null
    // A missing rate defaults to 8000; the payload number is read after the nine-character prefix.
    val hz = parts.getOrNull(1)?.toIntOrNull() ?: 8000
    return Triple(pt, encoding, hz)
  }

  private fun String.tokenize(): List<String> = split(Regex("[ \\t]+")).filter { it.isNotEmpty() }
}

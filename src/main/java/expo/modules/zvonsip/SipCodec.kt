/*
 * Turns the bytes read from a SIP TCP connection into whole messages, and each message into a
 * ParsedSip. extract looks for the blank line that ends a header block, reads Content-Length from
 * that block, and cuts the message at its last body byte. It returns the bytes of any unfinished
 * message, which the caller must put in front of the next read before calling extract again. parse
 * then splits one framed message into its start line, lower-cased headers and body.
 */
package expo.modules.zvonsip

/** Frames SIP messages on the TCP stream and parses them. */
internal object SipCodec {
  private val headerEnd = "\r\n\r\n".toByteArray()

  /**
   * Splits the bytes into complete messages (header block plus Content-Length body) and returns
   * them with the bytes of an unfinished one. Blank keep-alive lines between messages are skipped.
   */
  fun extract(bytes: ByteArray): Pair<List<String>, ByteArray> {
    val messages = mutableListOf<String>()
    var start = 0
    while (true) {
      // Skips leading CR and LF bytes, so a keep-alive CRLF never becomes the start of the next
      // message.
      while (start < bytes.size && (bytes[start] == '\r'.code.toByte() || bytes[start] == '\n'.code.toByte())) start++
      val end = indexOf(bytes, headerEnd, start)
      if (end < 0) break
      val head = String(bytes, start, end - start, Charsets.UTF_8)
      // A missing or non-numeric Content-Length counts as 0, so the message ends at the blank
      // line. The length is in bytes, which is why framing works on the byte array and not on
      // decoded text.
      val length = SipDigest.parseHeader(head, "Content-Length")?.toIntOrNull() ?: 0
      val total = end + headerEnd.size + length
      // The body has not fully arrived, for example 1 of 2 body bytes. Everything from start is
      // kept for the next call.
      if (total > bytes.size) break
      messages.add(String(bytes, start, total - start, Charsets.UTF_8))
      start = total
    }
    return messages to bytes.copyOfRange(start, bytes.size)
  }

  fun parse(text: String): ParsedSip {
    val split = text.indexOf("\r\n\r\n")
    val head = if (split >= 0) text.substring(0, split) else text
    val body = if (split >= 0) text.substring(split + 4) else ""
    val lines = head.split("\r\n")
    val first = lines.first().split(" ", limit = 3)
    val headers = linkedMapOf<String, MutableList<String>>()
    for (line in lines.drop(1)) {
      val colon = line.indexOf(':')
      // Lines with no colon, or with the colon first, are skipped, so a folded or malformed line
      // is lost rather than failing the parse.
      if (colon <= 0) continue
      headers.getOrPut(line.substring(0, colon).trim().lowercase()) { mutableListOf() }.add(line.substring(colon + 1).trim())
    }
    // Any start line that does not begin with SIP/ counts as a request, so its first word becomes
    // the method.
    val response = first[0].startsWith("SIP/")
    return ParsedSip(
      isRequest = !response,
      method = if (response) null else first[0],
      uri = if (response) null else first.getOrNull(1),
      statusCode = if (response) first.getOrNull(1)?.toIntOrNull() else null,
      reason = if (response) first.getOrNull(2) else null,
      headers = headers,
      body = body,
    )
  }

  private fun indexOf(bytes: ByteArray, target: ByteArray, from: Int): Int {
    // If fewer bytes remain than the target's length, the range is empty and the result is -1.
    for (i in from..bytes.size - target.size) {
      if (target.indices.all { bytes[i + it] == target[it] }) return i
    }
    return -1
  }
}

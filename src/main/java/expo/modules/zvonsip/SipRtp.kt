/*
 * Builds and unpacks RTP packets that carry PCMU audio: build prepends a fixed 12-byte version-2
 * header, and payload reverses it for incoming packets, rejecting any packet that is not version 2
 * with payload type 0.
 */
package expo.modules.zvonsip

internal object SipRtp {
  fun build(marker: Boolean, sequence: Int, timestamp: Long, ssrc: Long, payload: ByteArray): ByteArray {
    val header = ByteArray(12)
    header[0] = (2 shl 6).toByte()
    // Payload type is always 0 (PCMU) and only the marker bit varies; sequence keeps its low 16
    // bits, timestamp and ssrc their low 32.
    header[1] = ((if (marker) 0x80 else 0) or 0).toByte()
    header[2] = (sequence shr 8).toByte()
    header[3] = sequence.toByte()
    header[4] = (timestamp shr 24).toByte()
    header[5] = (timestamp shr 16).toByte()
    header[6] = (timestamp shr 8).toByte()
    header[7] = timestamp.toByte()
    header[8] = (ssrc shr 24).toByte()
    header[9] = (ssrc shr 16).toByte()
    header[10] = (ssrc shr 8).toByte()
    header[11] = ssrc.toByte()
    return header + payload
  }

  /** Strip RTP header (and padding) — PCMU payload only. */
  fun payload(data: ByteArray): ByteArray? {
    if (data.size < 12) return null
    val b0 = data[0].toInt() and 0xFF
    if ((b0 ushr 6) != 2) return null
    val pt = data[1].toInt() and 0x7F
    if (pt != 0) return null
    // Skips four bytes per CSRC, then an extension header sized in 32-bit words; e.g. a first byte
    // of 0x82 gives offset 20.
    var offset = 12 + (b0 and 0x0F) * 4
    if (b0 and 0x10 != 0) {
      if (data.size < offset + 4) return null
      val extLen =
        ((data[offset + 2].toInt() and 0xFF) shl 8) or (data[offset + 3].toInt() and 0xFF)
      offset += 4 + extLen * 4
    }
    var end = data.size
    if (b0 and 0x20 != 0 && end > offset) {
      // The last byte counts padding bytes; an oversized count fails the range check below.
      end -= data[end - 1].toInt() and 0xFF
    }
    if (end < offset || end > data.size) return null
    return data.copyOfRange(offset, end)
  }
}

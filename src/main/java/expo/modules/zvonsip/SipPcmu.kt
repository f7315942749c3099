/*
 * Converts between 16-bit linear PCM and G.711 mu-law bytes, one byte per sample, by biased
 * segment encoding; silence() encodes zero samples, 160 by default, which is 20 ms at 8 kHz.
 */
package expo.modules.zvonsip

/** ITU-T G.711 mu-law for 8 kHz mono PCM16. */
internal object SipPcmu {
  fun encode(pcm: ShortArray): ByteArray {
    val out = ByteArray(pcm.size)
    for (i in pcm.indices) {
      out[i] = encodeSample(pcm[i].toInt()).toByte()
    }
    return out
  }

  fun decode(ulaw: ByteArray): ShortArray {
    val out = ShortArray(ulaw.size)
    for (i in ulaw.indices) {
      out[i] = decodeSample(ulaw[i].toInt() and 0xFF).toShort()
    }
    return out
  }

  fun silence(samples: Int = 160): ByteArray = encode(ShortArray(samples))

  fun decodeSample(ulaw: Int): Int {
    val u = ulaw.inv() and 0xFF
    // Bias is added before the segment shift and removed after; e.g. byte 0xFF inverts to 0,
    // giving 132, then 0.
    var t = ((u and 0x0F) shl 3) + BIAS shl ((u shr 4) and 0x07)
    t -= BIAS
    return if (u and 0x80 != 0) -t else t
  }

  fun encodeSample(sample: Int): Int {
    var s = sample
    val sign = if (s < 0) { s = -s; 0x80 } else 0
    // Clipping keeps s plus bias at most 0x7FFF, so the segment search can start at bit 14.
    if (s > CLIP) s = CLIP
    s += BIAS
    var exponent = 7
    var expMask = 0x4000
    // Example: sample 0 becomes 132, no bit from 0x4000 down to 0x100 is set, so exponent 0,
    // mantissa 0, and the inverted byte is 0xFF.
    while (exponent > 0 && s and expMask == 0) {
      exponent--
      expMask = expMask shr 1
    }
    val mantissa = (s shr (exponent + 3)) and 0x0F
    val ulaw = sign or (exponent shl 4) or mantissa
    return ulaw.inv() and 0xFF
  }

  private const val BIAS = 0x84
  private const val CLIP = 32635
}

/*
 * An immutable bundle of an address, port, payload type, encoding and clock rate.
 */
package expo.modules.zvonsip

data class ParsedAudioSdp(
  val ip: String,
  val port: Int,
  val payloadType: Int,
  val encoding: String,
  val clockRate: Int
)

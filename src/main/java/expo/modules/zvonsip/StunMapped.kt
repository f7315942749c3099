package expo.modules.zvonsip

/** The public address and port a STUN server saw for our RTP socket. */
internal data class StunMapped(val host: String, val port: Int)

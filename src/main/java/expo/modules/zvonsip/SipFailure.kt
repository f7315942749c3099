package expo.modules.zvonsip

/** A SIP operation that failed; the message is the code the JS side sees (sip_timeout, ...). */
class SipFailure(code: String) : Exception(code)

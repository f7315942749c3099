package expo.modules.zvonsip

import java.security.MessageDigest
import java.security.SecureRandom

/** Random tokens and RFC 2617 digest authentication. */
internal object SipDigest {
  private val random = SecureRandom()

  /** Random hex for tags, branches, Call-IDs and cnonces. */
  fun token(): String = ByteArray(8).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

  /** The first value of a header in raw message text, matched in any case. */
  fun parseHeader(raw: String, name: String): String? =
    raw.lineSequence().firstOrNull { it.substringBefore(':').trim().equals(name, ignoreCase = true) && it.contains(':') }
      ?.substringAfter(':')?.trim()

  /** Digest parameters, quoted or not; a quoted value such as qop="auth,auth-int" stays whole. */
  fun parseDigest(value: String): Map<String, String> {
    val params = value.trim().removePrefix("Digest").removePrefix("digest")
    return Regex("([A-Za-z-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").findAll(params).associate {
      it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] }
    }
  }

  fun response(
    username: String,
    password: String,
    realm: String,
    nonce: String,
    method: String,
    uri: String,
    qop: String?,
    nc: String?,
    cnonce: String?,
  ): String {
    val ha1 = md5("$username:$realm:$password")
    val ha2 = md5("$method:$uri")
    return if (qop != null) md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2") else md5("$ha1:$nonce:$ha2")
  }

  private fun md5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

package expo.modules.zvonsip

/**
 * One parsed SIP message. Header names are lower-case keys holding every value in arrival order.
 */
internal class ParsedSip(
  val isRequest: Boolean,
  val method: String?,
  val uri: String?,
  val statusCode: Int?,
  val reason: String?,
  val headers: Map<String, List<String>>,
  val body: String,
) {
  /** First value of the header, matched in any case. */
  fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()

  /** The tag parameter of a header such as To or From. */
  fun tag(name: String): String? =
    header(name)?.let { Regex("(?i);\\s*tag=([^;>,\\s]+)").find(it)?.groupValues?.get(1) }
}

package expo.modules.zvonsip

/**
 * Server-side UAS responses: builds the replies we send when we are the
 * callee of a request.
 */
internal object SipUas {
    /**
     * Build a response to a request. Mirrors To/From/Call-ID/CSeq (+Via,
     * Record-Route) exactly, adds a To-tag when given and not already
     * present, Contact, and SDP when given.
     */
    fun reply(
        status: Int,
        reason: String,
        request: ParsedSip,
        toTag: String? = null,
        contact: String? = null,
        sdp: String? = null,
    ): String {
        val from = request.header("From").orEmpty()
        var to = request.header("To").orEmpty()
        // An existing To-tag is kept so the tag is never doubled. The check is a plain substring
        // match, so "tag=" anywhere in the header also suppresses the new tag.
        if (toTag != null && !to.contains("tag=", ignoreCase = true)) {
            to = "$to;tag=$toTag"
        }
        val lines = mutableListOf("SIP/2.0 $status $reason")
        // Every Via value is copied in order so the reply retraces the request's path. If the list
        // is empty, the single header() lookup is used, which gives "Via: " when there is none.
        val viaAll = request.headers["via"].orEmpty()
        if (viaAll.isEmpty()) {
            lines.add("Via: ${request.header("Via").orEmpty()}")
        } else {
            viaAll.forEach { lines.add("Via: $it") }
        }
        lines.add("From: $from")
        lines.add("To: $to")
        lines.add("Call-ID: ${request.header("Call-ID").orEmpty()}")
        lines.add("CSeq: ${request.header("CSeq").orEmpty()}")
        request.headers["record-route"].orEmpty().forEach { lines.add("Record-Route: $it") }
        if (contact != null) lines.add("Contact: $contact")
        // An empty SDP counts as no body and is sent with Content-Length 0.
        return if (!sdp.isNullOrEmpty()) {
            lines.add("Content-Type: application/sdp")
            // Content-Length counts UTF-8 bytes, not characters: "é" counts as 2.
            lines.add("Content-Length: ${sdp.toByteArray().size}")
            lines.joinToString("\r\n") + "\r\n\r\n" + sdp
        } else {
            lines.add("Content-Length: 0")
            lines.joinToString("\r\n") + "\r\n\r\n"
        }
    }

    /** "Foo <sip:bar@host>;tag=x" -> "sip:bar@host". */
    fun sipUri(value: String?): String? {
        if (value == null) return null
        val start = value.indexOf("sip:", ignoreCase = true)
        if (start < 0) return null
        var uri = value.substring(start)
        // Only a closing '>' ends the URI. "sip:bar@host;tag=x" without brackets keeps ";tag=x".
        val angle = uri.indexOf('>')
        if (angle >= 0) uri = uri.substring(0, angle)
        return uri.ifEmpty { null }
    }

    /**
     * User part of a sip: URI. Kept as-is when it starts with "+" or has
     * fewer than 8 digits (an extension); otherwise its digits get a
     * leading "+".
     */
    fun sipUser(value: String?): String {
        if (value == null) return ""
        val start = value.indexOf("sip:", ignoreCase = true)
        if (start < 0) return ""
        val user = value.substring(start + "sip:".length)
            .substringBefore("@")
            .substringBefore(";")
        // Digits are collected from the whole user part. "sip:8-916-123-45-67@h" gives
        // "+89161234567", "sip:101@h" gives "101", and "sip:+7916@h" stays "+7916".
        val digits = user.filter { it.isDigit() }
        return when {
            user.startsWith("+") -> user
            digits.length >= 8 -> "+" + digits
            else -> user
        }
    }
}

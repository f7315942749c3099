/*
 * Plain per-account SIP state with no behaviour of its own: a fixed username, editable credentials
 * and server settings, plus connection state such as a socket, reader thread, receive buffer,
 * reply futures and an inbox. Only alive is atomic; callers must coordinate access to the rest.
 */
package expo.modules.zvonsip

import java.io.ByteArrayOutputStream
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

internal class SipLine(
  val username: String,
  var password: String,
  var fromNumber: String,
  var server: String,
  var transport: String,
) {
  val buffer = ByteArrayOutputStream()
  val waiters = ArrayDeque<CompletableFuture<ParsedSip>>()
  val inbox = ArrayDeque<ParsedSip>()
  val alive = AtomicBoolean(false)
  var registered = false
  var refreshGen = 0
  var socket: Socket? = null
  var reader: Thread? = null
  var generation = 0
  var localHost: String = "127.0.0.1"
  var localPort: Int = 0
}

/*
 * Finds the public IPv4 address and port that a UDP socket is mapped to by sending STUN binding
 * requests. lookup sends one request to each listed server, each with a fresh random transaction
 * ID. It then reads replies on the same socket for about a second and returns the first reply that
 * parse accepts for any of those IDs. The socket's previous read timeout is restored afterwards.
 * queryOnce sends a single request and parses only the next datagram.
 */
package expo.modules.zvonsip

import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.security.SecureRandom

/** Discover public IP:port via STUN. */
internal object SipStun {
  private const val MAGIC = 0x2112A442

  private val servers = arrayOf(
    InetSocketAddress("stun.cloudflare.com", 3478),
    InetSocketAddress("stun.l.google.com", 19302),
    InetSocketAddress("stun1.l.google.com", 19302),
  )

  @Throws(SocketException::class)
  fun lookup(socket: DatagramSocket): StunMapped? {
    val prevTimeout = socket.soTimeout
    try {
      socket.soTimeout = 1000
      val sent = mutableListOf<ByteArray>()
      for (server in servers) {
        val tx = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val req = ByteArray(20)
        // Header: binding request type, zero body length, the fixed magic cookie, then the 12-byte
        // transaction ID.
        req[0] = 0x00
        req[1] = 0x01
        req[2] = 0x00
        req[3] = 0x00
        req[4] = 0x21
        req[5] = 0x12
        req[6] = 0xA4.toByte()
        req[7] = 0x42
        tx.copyInto(req, destinationOffset = 8)
        try {
          socket.send(DatagramPacket(req, req.size, server))
          // Only IDs whose send succeeded are matched against replies.
          sent += tx
        } catch (e: Exception) {
          Log.i("ZvonSip", "STUN ${server.hostString} ${e.javaClass.simpleName}")
        }
      }
      val deadline = System.currentTimeMillis() + 1000
      while (sent.isNotEmpty() && System.currentTimeMillis() < deadline) {
        val buf = ByteArray(512)
        val pkt = DatagramPacket(buf, buf.size)
        try {
          socket.receive(pkt)
        } catch (_: Exception) {
          // Any receive error ends the wait; an unmatched datagram just loops again.
          break
        }
        for (tx in sent) {
          val mapped = parse(pkt.data, pkt.length, tx)
          if (mapped != null) return mapped
        }
      }
      return null
    } finally {
      try { socket.soTimeout = prevTimeout } catch (_: Exception) {}
    }
  }

  // Single-shot query against one server; not invoked by lookup().
  private fun query(socket: DatagramSocket, server: InetSocketAddress): StunMapped? {
    return try {
      queryOnce(socket, server)
    } catch (e: Exception) {
      Log.i("ZvonSip", "STUN ${server.hostString} ${e.javaClass.simpleName}")
      null
    }
  }

  @Throws(IOException::class)
  private fun queryOnce(socket: DatagramSocket, server: InetSocketAddress): StunMapped? {
    val tx = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val req = ByteArray(20)
    req[0] = 0x00
    req[1] = 0x01
    req[2] = 0x00
    req[3] = 0x00
    req[4] = 0x21
    req[5] = 0x12
    req[6] = 0xA4.toByte()
    req[7] = 0x42
    tx.copyInto(req, destinationOffset = 8)
    socket.send(DatagramPacket(req, req.size, server))

    val buf = ByteArray(512)
    val pkt = DatagramPacket(buf, buf.size)
    // Blocks on one receive with the socket's current timeout; a datagram that does not match
    // yields null.
    socket.receive(pkt)
    return parse(pkt.data, pkt.length, tx)
  }

  private fun parse(data: ByteArray, length: Int, tx: ByteArray): StunMapped? {
    if (length < 20) return null
    val msgType = ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff)
    // Accepts only a binding success response whose transaction ID, bytes 8 to 19, matches the
    // request.
    if (msgType != 0x0101) return null
    for (i in 0 until 12) {
      if (data[8 + i] != tx[i]) return null
    }
    var index = 20
    while (index + 4 <= length) {
      val attr = ((data[index].toInt() and 0xff) shl 8) or (data[index + 1].toInt() and 0xff)
      val len = ((data[index + 2].toInt() and 0xff) shl 8) or (data[index + 3].toInt() and 0xff)
      val valueStart = index + 4
      if (valueStart + len > length) return null
      // Reads XOR-MAPPED-ADDRESS or MAPPED-ADDRESS with family byte 1 (IPv4); the XOR form is
      // undone with the cookie, e.g. port bytes 0x3113 give 0x3113 xor 0x2112 = 4097.
      if ((attr == 0x0020 || attr == 0x0001) && len >= 8 && data[valueStart + 1].toInt() == 0x01) {
        var port = ((data[valueStart + 2].toInt() and 0xff) shl 8) or (data[valueStart + 3].toInt() and 0xff)
        if (attr == 0x0020) port = port xor 0x2112
        val octets = if (attr == 0x0020) {
          intArrayOf(
            (data[valueStart + 4].toInt() and 0xff) xor 0x21,
            (data[valueStart + 5].toInt() and 0xff) xor 0x12,
            (data[valueStart + 6].toInt() and 0xff) xor 0xa4,
            (data[valueStart + 7].toInt() and 0xff) xor 0x42,
          )
        } else {
          intArrayOf(
            data[valueStart + 4].toInt() and 0xff,
            data[valueStart + 5].toInt() and 0xff,
            data[valueStart + 6].toInt() and 0xff,
            data[valueStart + 7].toInt() and 0xff,
          )
        }
        if (port > 0) {
          return StunMapped(octets.joinToString("."), port)
        }
      }
      // Attribute values are padded to four bytes, so a length of 5 moves on 8 bytes past the
      // value start.
      index = valueStart + len + ((4 - len % 4) % 4)
    }
    return null
  }
}

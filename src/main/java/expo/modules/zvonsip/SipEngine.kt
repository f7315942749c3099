/*
 * Runs a SIP client over TCP for one or more accounts, carrying at most one call at a time with
 * PCMU audio over RTP. `register` opens a socket and reader thread for each account through
 * `ensureTcp`, then sends REGISTER. `readLoop` splits the incoming bytes into messages: `dispatch`
 * hands requests to `handleRequest` and gives each response to the oldest waiter queued by
 * `sendAndWait` or `nextMessage`. The call fields (Call-ID, tags, CSeq counters, `dialog`,
 * `incoming`) describe the single current call. `bind` copies the chosen account into the fields
 * that the `make*` builders read, so it must run again whenever that account's socket changes.
 * `startRtp` and `startMedia` open the media path, `applySdp` points it at the remote peer, and
 * `emit` reports each state change through `onState`.
 */
package expo.modules.zvonsip

import android.content.Context
import android.util.Log
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object SipEngine {
  /**
   * Accounts keyed by username; registering the same username again updates the stored entry
   * instead of adding a second one.
   */
  private val sessions = ConcurrentHashMap<String, SipLine>()
  /**
   * The first account ever registered becomes the default for outgoing calls until
   * `selectOutbound` or `invite` changes it.
   */
  private var outboundUsername = ""
  /**
   * Called by `emit` on every state change with the new state, current Call-ID, both incoming
   * numbers and "inbound" or "outbound".
   */
  var onState: ((state: String, callId: String?, incomingFrom: String?, incomingTo: String?, direction: String?) -> Unit)? = null
  private var appContext: Context? = null
  /**
   * Holds one of the strings passed to `emit`; `callInProgress` treats calling, ringing, early,
   * active and incoming as busy.
   */
  private var state = "idle"
  private var callId = ""
  private var fromTag = ""
  private var destination = ""
  /**
   * These account fields, through `localSipPort`, are copies written only by `bind` and read by
   * the request builders and `digest`.
   */
  private var username = ""
  private var password = ""
  private var server = ""
  private var fromNumber = ""
  private var localHost = "127.0.0.1"
  private var localSipPort = 0

  fun attach(context: Context) {
    appContext = context.applicationContext
  }
  /**
   * An outgoing INVITE starts at CSeq 1 and moves to 2 after an auth challenge; `nextCseq` stays
   * one above it for the INFO and BYE that follow.
   */
  private var inviteCseq = 1
  private var nextCseq = 2
  /**
   * The branch of the latest INVITE, reused by the challenge ACK and by CANCEL so both match that
   * INVITE's transaction.
   */
  private var lastInviteBranch = ""
  private var incoming: ParsedSip? = null
  /**
   * The tag this side gives an incoming dialog; it goes in our 180, 200, 486 and 487 replies and
   * in our BYE and INFO From header.
   */
  private var incomingToTag = ""
  private var incomingFromNumber = ""
  private var incomingToNumber = ""
  /**
   * Set by the reader thread when an ACK arrives, after `answerIncoming` clears it.
   */
  @Volatile private var incomingAcked = false
  /**
   * `mediaHost` and `mediaPort` hold the RTP address advertised in our SDP: the STUN-mapped
   * address, or the local socket address when STUN gives nothing.
   */
  private var mediaHost = "127.0.0.1"
  private var mediaPort = 0
  /**
   * The digest parameters of the last 407 to an INVITE, used only to check our own Authorization
   * in the log.
   */
  private var inviteChallenge: Map<String, String>? = null
  /**
   * `publicSipHost` and `publicSipPort` are learned from the received and rport parameters in
   * response Via headers and then used in Contact headers.
   */
  private var publicSipHost: String? = null
  private var publicSipPort = 0
  /**
   * The account that carries the current call, or null when there is none; many handlers act only
   * when their session is this one.
   */
  private var dialog: SipLine? = null
  private var answered = false
  private var remote: ParsedAudioSdp? = null
  private var rtp: DatagramSocket? = null
  /**
   * Written by `applySdp` on the SIP reader thread and by the RTP receive thread, and read by
   * `sendRtp` on the audio thread.
   */
  @Volatile private var rtpPeer: InetSocketAddress? = null
  @Volatile private var rtpSource: InetAddress? = null
  private var rtpPort = 0
  private var rtpSeq = 1
  private var rtpTs = 0L
  private val ssrc = 0x5A000001L
  /**
   * One thread runs every registration refresh, so refreshes for different accounts never overlap.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor()
  private var audio: CallAudio? = null
  private var rtpInCount = 0
  private var rtpOutCount = 0
  /**
   * Serializes socket writes for all accounts, so messages sent from different threads are never
   * interleaved on the wire.
   */
  private val lock = Any()

  /**
   * One row of the kernel TCP table: connection state, bytes queued to send and retransmit count.
   */
  private data class TcpStat(val state: Int, val txQueue: Int, val retransmits: Int)

  /**
   * Accepts only TCP transport; any other value fails at once with `sip_udp_not_in_stage_3b2`.
   */
  fun register(server: String, username: String, password: String, transport: String, fromNumber: String): Map<String, Any?> {
    if (!transport.equals("tcp", ignoreCase = true)) throw SipFailure("sip_udp_not_in_stage_3b2")
    // A known account keeps its socket and registration state, and only its credentials and server
    // are replaced; an empty `fromNumber` leaves the stored number as it was.
    val session = sessions[username] ?: SipLine(username, password, fromNumber, server, transport)
    session.password = password
    if (fromNumber.isNotEmpty()) session.fromNumber = fromNumber
    session.server = server
    session.transport = transport
    sessions[username] = session
    if (outboundUsername.isEmpty()) outboundUsername = username
    // While a call runs, the bound fields and the UI state are left alone so the call's headers
    // and status stay intact.
    val busy = callInProgress()
    if (!busy && username == outboundUsername) bind(session)
    // "registering" is shown only when no account is registered yet, so adding a second account
    // does not hide an existing registration.
    if (!busy && sessions.values.none { it.registered }) emit("registering")
    ensureTcp(session)
    // Binds again because `ensureTcp` may have opened a new socket with a new local address and
    // port.
    if (!busy && username == outboundUsername) bind(session)
    val result = try {
      sendRegister(session).toMutableMap()
    } catch (e: Exception) {
      Log.i("ZvonSip", "REGISTER failed ${e.message}")
      throw e
    }
    val registered = result["ok"] == true
    session.registered = registered
    // On success the refresh timer is rearmed and the voice service is started; "failed" is
    // emitted only if no account at all is registered.
    if (registered) {
      if (!busy) emit("registered")
      scheduleRefresh(session)
      appContext?.let { ZvonVoiceService.start(it) }
    } else if (sessions.values.none { it.registered }) {
      emit("failed")
    }
    // The caller gets the REGISTER outcome from `sendRegister`, plus the account name and the
    // number it calls from.
    result["username"] = username
    result["from"] = session.fromNumber
    return result
  }

  fun selectOutbound(name: String) {
    // An unknown name is ignored, and during a call the switch only changes the default and does
    // not rebind the call's account.
    val session = sessions[name] ?: return
    outboundUsername = name
    if (!callInProgress()) bind(session)
  }

  fun invite(to: String, allow: Boolean): Map<String, Any?> {
    // `allow` must be true, otherwise the call fails with `invite_not_armed` before anything is
    // sent.
    if (!allow) throw SipFailure("invite_not_armed")
    // Uses the selected account if it exists, then the first registered account, then any account
    // at all.
    val session = sessions[outboundUsername]
      ?: sessions.values.firstOrNull { it.registered }
      ?: sessions.values.firstOrNull()
      ?: throw SipFailure("sip_not_connected")
    dialog = session
    outboundUsername = session.username
    bind(session)
    destination = to
    ensureTcp(session)
    // Binds again after `ensureTcp` so a reconnect's new local port appears in Via and Contact.
    bind(session)
    // Media is reset and started before the INVITE is built, because `makeInvite` reads the
    // `mediaHost` and `mediaPort` that `startRtp` sets.
    stopMedia()
    audio?.resetFlags()
    Log.i("ZvonSip", "RESET mute=false speaker=false")
    startRtp()
    startMedia()
    // A fresh Call-ID and From tag are made for each attempt, and the tag and flags from the
    // previous call are cleared.
    callId = SipDigest.token() + "@zvon"
    fromTag = SipDigest.token()
    inviteCseq = 1
    nextCseq = 2
    toTag = null
    answered = false
    incoming = null
    emit("calling")
    val response = try {
      val initial = sendAndWait(session, makeInvite(null, null, inviteCseq))
      val first = waitUntil(session, initial, finalResponse)
      // A 401 or 407 goes through `authenticateInvite`; the reply to the new INVITE may itself be
      // provisional, so it also passes through `waitUntil`.
      val second = if (first.statusCode == 401 || first.statusCode == 407) {
        authenticateInvite(session, first)
      } else {
        first
      }
      waitUntil(session, second, finalResponse)
    } catch (error: Exception) {
      // A timed-out or closed exchange ends the attempt, so its media stops and the line is free.
      dialog = null
      stopMedia()
      emit("failed")
      throw error
    }
    val code = response.statusCode ?: 0
    Log.i("ZvonSip", "INVITE $code ${response.reason}")
    // `toTag` must be stored before `makeAck` runs, since that ACK carries the remote tag in its
    // To header.
    if (code in 200..299) {
      toTag = response.tag("To")
      applySdp(response)
      sendRaw(session, makeAck())
      answered = true
      emit("active", callId)
      return snapshot() + mapOf("ok" to true, "statusCode" to code)
    }
    // A failed final answer is still ACKed, using the response's own To header so the ACK matches
    // that INVITE transaction.
    if (code in 300..699) {
      sendRaw(session, makeAckForChallenge(response))
      Log.i("ZvonSip", "ACK final $code")
    }
    when {
      code == 408 || code == 480 -> emit("no-answer")
      code == 603 || code == 486 -> emit("declined")
      code == 487 -> emit("no-answer")
      else -> emit("failed")
    }
    dialog = null
    stopMedia()
    return snapshot() + mapOf("ok" to false, "statusCode" to code)
  }

  /**
   * Treats any code of 200 or more as final; for example 180 keeps the wait going and 486 ends it.
   */
  private val finalResponse = { code: Int -> code >= 200 }

  /**
   * Runs on the reader thread for every message; it records a 407 challenge and logs 403 or 407
   * replies to an INVITE only while the state is "calling".
   */
  private fun logInviteChallenge(raw: String) {
    try {
      if (state != "calling") return
      val first = raw.lineSequence().firstOrNull() ?: return
      if (!first.startsWith("SIP/2.0 407") && !first.startsWith("SIP/2.0 403")) return
      if (!raw.contains("INVITE")) return
      if (first.startsWith("SIP/2.0 407")) {
        inviteChallenge = SipDigest.parseDigest(SipDigest.parseHeader(raw, "Proxy-Authenticate") ?: "")
      }
      logSipChunk(if (first.startsWith("SIP/2.0 407")) "SIP407" else "SIP403", raw)
    } catch (_: Exception) {
    }
  }

  /**
   * Logs the socket endpoints and key headers of an authenticated INVITE, and whether its digest
   * equals one recomputed from the stored challenge.
   */
  private fun logAuthenticatedInvite(session: SipLine, request: String) {
    try {
      val socket = session.socket
      val localAddress = socket?.localAddress?.hostAddress
      val localPort = socket?.localPort
      val remoteAddress = socket?.inetAddress?.hostAddress
      val remotePort = socket?.port
      Log.i("ZvonSip", "SOCK local=$localAddress:$localPort remote=$remoteAddress:$remotePort")
      Log.i(
        "ZvonSip",
        "FIELDS request-uri=${headerLine(request, 0)} from=${SipDigest.parseHeader(request, "From")}" +
          " to=${SipDigest.parseHeader(request, "To")} contact=${SipDigest.parseHeader(request, "Contact")}" +
          " call-id=${SipDigest.parseHeader(request, "Call-ID")} cseq=${SipDigest.parseHeader(request, "CSeq")}"
      )
      val auth = SipDigest.parseDigest(SipDigest.parseHeader(request, "Proxy-Authorization") ?: "")
      val challenge = inviteChallenge
      val qop = auth["qop"]
      // Recompute the digest against the last challenge to check what was sent.
      val expected = if (challenge != null) {
        SipDigest.response(
          session.username,
          session.password,
          challenge["realm"] ?: session.server,
          challenge["nonce"] ?: "",
          "INVITE",
          auth["uri"] ?: sipDest(),
          qop,
          auth["nc"],
          auth["cnonce"]
        )
      } else null
      val matches = expected != null && expected == auth["response"]
      Log.i(
        "ZvonSip",
        "AUTH username=${auth["username"]} realm=${auth["realm"]} nonce=${auth["nonce"]} uri=${auth["uri"]}" +
          " qop=${auth["qop"]} nc=${auth["nc"]} cnonce=${auth["cnonce"]} algorithm=${auth["algorithm"]}" +
          " opaque=${auth["opaque"]} digest=${if (matches) "match" else "mismatch"}"
      )
      logSipChunk("SIPINVITE", request)
    } catch (_: Exception) {
    }
  }

  /**
   * Returns the second space-separated token of the given line; for the request line "INVITE
   * sip:a@b SIP/2.0" at index 0 that is "sip:a@b".
   */
  private fun headerLine(request: String, index: Int): String {
    return request.lineSequence().elementAtOrNull(index)
      ?.substringAfter(' ')
      ?.substringBefore(' ')
      ?: ""
  }

  /**
   * Masks every digest response value, then logs the text in numbered chunks of 3000 characters;
   * 7000 characters become chunks 0, 1 and 2 of 3000, 3000 and 1000.
   */
  private fun logSipChunk(label: String, raw: String) {
    var index = 0
    var start = 0
    val text = raw.replace(Regex("""(?i)response="[^"]*""""), "response=\"***\"")
    while (start < text.length) {
      val end = minOf(start + 3000, text.length)
      Log.i("ZvonSip", "$label $index\n${text.substring(start, end)}")
      index += 1
      start = end
    }
  }

  fun answerIncoming(): Map<String, Any?> {
    // Needs both a stored INVITE and the "incoming" state; a call that was cancelled or already
    // answered fails with `invite_not_armed`.
    val invite = incoming
    if (invite == null || state != "incoming") throw SipFailure("invite_not_armed")
    val session = dialog ?: throw SipFailure("sip_not_connected")
    Log.i("ZvonSip", "ANSWER user")
    appContext?.let { ZvonNotices.cancelIncoming(it) }
    audio?.resetFlags()
    Log.i("ZvonSip", "RESET mute=false speaker=false")
    // `startRtp` must run before the answer SDP is built, because it sets the `mediaHost` and
    // `mediaPort` that the SDP advertises.
    startRtp()
    val raw = invite.body
    logSdp("SDP offer", raw)
    applySdp(invite)
    startMedia()
    val answer = SipSdp.buildPcmuOffer(mediaHost, mediaPort)
    val contact = dialogContact()
    // Cleared just before the 200 goes out, so only an ACK that arrives after it sets the flag.
    incomingAcked = false
    Log.i("ZvonSip", "ANSWER sdp c=$mediaHost m=$mediaPort contact=$contact")
    sendRaw(session, SipUas.reply(200, "OK", invite, incomingToTag, contact, answer))
    answered = true
    // Takes the Call-ID from the INVITE, keeping the stored one if the header is missing.
    callId = invite.header("Call-ID") ?: callId
    emit("active", callId)
    return snapshot() + mapOf("ok" to true)
  }

  fun declineIncoming(): Map<String, Any?> {
    val invite = incoming
    val session = dialog
    // The 486 is sent only when both the INVITE and its account are known; "declined" is emitted
    // and the call fields are cleared in every case.
    if (invite != null && session != null) {
      sendRaw(session, SipUas.reply(486, "Busy Here", invite, incomingToTag))
    }
    incoming = null
    answered = false
    dialog = null
    emit("declined")
    return snapshot()
  }

  fun hangup(): Map<String, Any?> {
    // The state is read before any branch runs, so which message goes out depends on the call as
    // it stood when hangup was called.
    val live = answered
    val current = state
    val session = dialog
    stopMedia()
    // An answered call gets a BYE, a ringing incoming call gets 486, and an outgoing call not yet
    // answered gets CANCEL; otherwise only "ended" is emitted.
    if (live && session != null) {
      // Incoming calls use makeIncomingRequest because From and To are reversed relative to the
      // stored INVITE. Outgoing calls use the locally built dialog.
      if (incoming != null) sendRaw(session, makeIncomingRequest("BYE")) else {
        // An outgoing BYE carries the remote tag and the next free CSeq, and the counter moves on
        // afterwards.
        sendRaw(session, makeMethod("BYE", nextCseq, true))
        nextCseq += 1
      }
      emit("ended")
    } else if (current == "incoming" && incoming != null && session != null) {
      val invite = incoming!!
      sendRaw(session, SipUas.reply(486, "Busy Here", invite, incomingToTag))
      emit("declined")
    } else if ((current == "calling" || current == "ringing" || current == "early") && session != null) {
      // CANCEL reuses the INVITE's CSeq number and has no To tag, since no dialog exists yet.
      sendRaw(session, makeMethod("CANCEL", inviteCseq, false))
      emit("cancelled")
    } else emit("ended")
    incoming = null
    answered = false
    dialog = null
    // Reports the state left by whichever `emit` ran above.
    return mapOf("ended" to true, "state" to state, "callId" to callId)
  }

  /**
   * For an outgoing call this is the remote tag from the 2xx; for an incoming call `onInvite` sets
   * it to our own tag, so `sendDtmf`'s check also passes inbound.
   */
  private var toTag: String? = null

  fun sendDtmf(digit: String): Map<String, Any?> {
    // Surrounding spaces are trimmed; " 5 " is sent as "5", while "12" or "A" returns
    // `invalid_digit`.
    val d = digit.trim()
    if (d.length != 1 || !"0123456789*#".contains(d[0])) {
      return mapOf("sent" to false, "reason" to "invalid_digit")
    }
    val session = dialog
    // DTMF goes only inside an answered dialog with a known tag; otherwise nothing is sent and the
    // reason is returned.
    if (!answered || toTag == null || session == null) {
      return mapOf("sent" to false, "reason" to "no_sip_dialog", "method" to "sip-info")
    }
    sendRaw(session, makeInfo(d))
    return mapOf("sent" to true, "method" to "sip-info", "digit" to d)
  }

  fun setMuted(next: Boolean) {
    // Without a `CallAudio` instance only the log line is written.
    audio?.muted = next
    Log.i("ZvonSip", "MUTE $next")
  }

  fun setSpeaker(next: Boolean): Map<String, Any?> {
    // Creates the audio object on demand when a context is attached; without one a default route
    // map is built from the request alone.
    if (audio == null) appContext?.let { audio = CallAudio(it) }
    audio?.setSpeaker(next)
    Log.i("ZvonSip", "SPEAKER $next")
    return audio?.routeSnapshot() ?: mapOf(
      "speaker" to next,
      "muted" to false,
      "route" to if (next) "speaker" else "earpiece",
      "microphone" to false
    )
  }

  fun prepareAudio(): Map<String, Any?> {
    // Fails with `microphone_denied` when `attach` was never called, because the audio object
    // needs a context.
    val cx = appContext ?: throw SipFailure("microphone_denied")
    if (audio == null) audio = CallAudio(cx)
    return audio!!.routeSnapshot()
  }

  fun snapshot(): Map<String, Any?> {
    val route = audio?.routeSnapshot()
    // The direction is "inbound" while an incoming INVITE is stored or the state is "incoming";
    // `mediaReady` is true only after an accepted PCMU/8000 SDP.
    return mapOf(
      "state" to state,
      "callId" to callId,
      "answered" to answered,
      "muted" to (audio?.muted == true),
      "incomingFrom" to incomingFromNumber,
      "incomingTo" to incomingToNumber,
      "direction" to if (incoming == null && state != "incoming") "outbound" else "inbound",
      "outboundUsername" to outboundUsername,
      "route" to (route?.get("route") ?: "earpiece"),
      "routePortType" to (route?.get("routePortType") ?: ""),
      "speakerRequested" to (audio?.speaker == true),
      "outbound" to mapOf("packets" to (audio?.outboundPackets ?: 0)),
      "inbound" to mapOf("packets" to (audio?.inboundPackets ?: 0)),
      "mediaReady" to SipSdp.isNegotiatedPcmu8000(remote)
    )
  }

  private fun bind(session: SipLine) {
    // Every request builder reads these copies, so a call's headers always name the last account
    // bound here.
    username = session.username
    password = session.password
    server = session.server
    fromNumber = session.fromNumber
    localHost = session.localHost
    localSipPort = session.localPort
  }

  private fun callInProgress(): Boolean {
    return state == "calling" || state == "ringing" ||
      state == "early" || state == "active" ||
      state == "incoming"
  }

  /**
   * Terminal states also end the connection-service call, and "active" or any terminal state
   * removes the incoming-call notice.
   */
  private fun emit(newState: String, id: String? = null) {
    state = newState
    if (newState == "active" || newState == "failed" || newState == "no-answer" ||
      newState == "ended" || newState == "cancelled" || newState == "declined") {
      appContext?.let { ZvonNotices.cancelIncoming(it) }
    }
    if (newState == "failed" || newState == "no-answer" || newState == "ended" ||
      newState == "cancelled" || newState == "declined"
    ) ZvonCalls.disconnect()
    // An empty `callId` is reported as null, as before the first call.
    val current = id ?: callId.ifEmpty { null }
    val direction = if (incoming == null && newState != "incoming") "outbound" else "inbound"
    onState?.invoke(newState, current, incomingFromNumber, incomingToNumber, direction)
  }

  /**
   * Reuses the socket while it is connected and its reader is running, unless `forceCurrent` asks
   * for a new one.
   */
  private fun ensureTcp(session: SipLine, forceCurrent: Boolean = false) {
    val current = session.socket
    val currentReader = session.reader
    val readerAlive = currentReader != null && currentReader.isAlive && session.alive.get()
    if (!forceCurrent && current != null && current.isConnected && !current.isClosed && readerAlive) return
    // Raising the generation makes the old reader skip its cleanup, so it cannot close the new
    // socket or fail the new waiters.
    session.generation += 1
    val generation = session.generation
    session.alive.set(false)
    val previous = session.socket
    session.socket = null
    try {
      previous?.close()
    } catch (_: Exception) {
    }
    // Waits up to one second for the old reader to stop after its socket is closed.
    session.reader?.join(1_000)
    val next = Socket().apply {
      keepAlive = true
      tcpNoDelay = true
      // Prefers the first IPv4 address of the server; if there is none, it connects by name, on
      // port 5060 with a 15 second timeout.
      val ip = InetAddress.getAllByName(session.server).firstOrNull { it is Inet4Address }
      connect(if (ip != null) InetSocketAddress(ip, 5060) else InetSocketAddress(session.server, 5060), 15_000)
      // A read timeout of 0 lets the reader block for as long as the connection is open.
      soTimeout = 0
    }
    // The socket is stored before the reader starts, because `readLoop` takes its socket from the
    // session when it begins.
    session.socket = next
    session.localHost = next.localAddress?.hostAddress ?: "127.0.0.1"
    session.localPort = next.localPort
    session.alive.set(true)
    // Partial bytes and queued responses from the old connection are dropped so they are never
    // matched to the new exchange.
    session.buffer.reset()
    synchronized(session.waiters) { session.inbox.clear() }
    val reader = Thread({ readLoop(session, generation) }, "zvon-sip-" + session.username)
    reader.start()
    session.reader = reader
    // Rebinds if this account carries the call or is the outgoing default, so headers use the new
    // local port.
    if (dialog == session || session.username == outboundUsername) bind(session)
    if (forceCurrent) {
      Log.i("ZvonSip", "tcp new ${session.localHost}:${session.localPort}")
    }
  }

  private fun authenticateInvite(session: SipLine, challenge: ParsedSip): ParsedSip {
    // The challenge is ACKed with the old CSeq and branch before `inviteCseq` changes, because the
    // ACK builder reads both.
    sendRaw(session, makeAckForChallenge(challenge))
    // Gives the ACK up to 500 ms to leave the send queue before the socket is replaced.
    awaitTxIdle(session, 500)
    val authHeader = if (challenge.statusCode == 407) "Proxy-Authorization" else "Authorization"
    val authorization = digest(challenge, "INVITE", sipDest(), session)
    // For example CSeq 1 becomes 2, and later INFO or BYE requests start at 3.
    inviteCseq += 1
    nextCseq = inviteCseq + 1
    Log.i("ZvonSip", "tcp replace after ${challenge.statusCode}")
    // The authenticated INVITE always goes out on a fresh connection, and bind then picks up its
    // local address.
    ensureTcp(session, forceCurrent = true)
    bind(session)
    return sendAuthenticatedInvite(session, authorization, authHeader)
  }

  private fun sendAuthenticatedInvite(session: SipLine, authorization: String, authHeader: String): ParsedSip {
    // Makes at most two attempts; the second one is used only when the first send failed or the
    // first connection looked stalled.
    repeat(2) { attempt ->
      val future = CompletableFuture<ParsedSip>()
      synchronized(session.waiters) { session.waiters.add(future) }
      val sendError = try {
        sendRaw(session, makeInvite(authorization, authHeader, inviteCseq))
        null
      } catch (error: Exception) {
        synchronized(session.waiters) { session.waiters.remove(future) }
        error
      }
      if (sendError != null) {
        if (attempt != 0) throw sendError
        ensureTcp(session, forceCurrent = true)
        bind(session)
      } else {
      // Polls every 80 ms for up to 20 s; from 2 s on, during the first attempt only, a stalled
      // TCP state breaks off and triggers a reconnect.
      val stallAfter = System.currentTimeMillis() + 2_000
      var stalled = false
      val deadline = System.currentTimeMillis() + 20_000
      while (System.currentTimeMillis() < deadline) {
        val ready = doneSip(future)
        if (ready != null) return ready
        if (attempt == 0 && System.currentTimeMillis() >= stallAfter && tcpStalled(session)) {
          stalled = true
          break
        }
        Thread.sleep(80)
      }
      synchronized(session.waiters) { session.waiters.remove(future) }
      // A reply may arrive just as the waiter is removed: it either completes the future or, once
      // the waiter is gone, `dispatch` puts it in the inbox, so both are checked.
      val late = doneSip(future)
      if (late != null) return late
      synchronized(session.waiters) {
        if (session.inbox.isNotEmpty()) return session.inbox.removeFirst()
      }
      // Times out unless this was the first attempt and it stopped because of a stall.
      if (attempt != 0 || !stalled) throw SipFailure("sip_timeout")
      Log.i("ZvonSip", "tcp stalled, reconnect authenticated INVITE")
      ensureTcp(session, forceCurrent = true)
      bind(session)
      }
    }
    throw SipFailure("sip_timeout")
  }

  private fun doneSip(future: CompletableFuture<ParsedSip>): ParsedSip? {
    // A future that ended with an error, such as `sip_closed`, gives null, the same as one that
    // has no reply yet.
    if (!future.isDone) return null
    return try {
      future.get()
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Returns as soon as the send queue is empty or the port has no row in the table, or after
   * `timeoutMs`.
   */
  private fun awaitTxIdle(session: SipLine, timeoutMs: Long) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
      val stat = tcpStat(session.localPort) ?: return
      if (stat.txQueue == 0) return
      Thread.sleep(40)
    }
  }

  // Reads the kernel TCP tables to find state, send queue and retransmits of the local port.
  private fun tcpStat(localPort: Int): TcpStat? {
    // Looks in the IPv4 table first, then IPv6, and returns the first row whose local port
    // matches.
    if (localPort <= 0) return null
    for (path in listOf("/proc/net/tcp", "/proc/net/tcp6")) {
      val lines = try { File(path).readText().lineSequence() } catch (_: Exception) { continue }
      for (line in lines.drop(1)) {
        val parts = line.trim().split(Regex("\\s+"))
        if (parts.size < 7) continue
        // Fields are hex; a local address ending ":C350" is port 50000, a fifth field
        // "0000012C:00000000" means 300 bytes queued, and the state "01" is ESTABLISHED.
        val port = parts[1].substringAfter(':', "").toIntOrNull(16) ?: continue
        if (port != localPort) continue
        val tx = parts[4].split(':').getOrNull(0)?.toIntOrNull(16) ?: 0
        val state = parts[3].toIntOrNull(16) ?: 0
        val retransmits = parts[6].toIntOrNull(16) ?: 0
        return TcpStat(state, tx, retransmits)
      }
    }
    return null
  }

  private fun tcpStalled(session: SipLine): Boolean {
    // A missing row or any state other than established counts as stalled; otherwise it takes 200
    // or more queued bytes and at least one retransmit, so 300 bytes with 0 retransmits is not
    // stalled.
    val stat = tcpStat(session.localPort) ?: return true
    if (stat.state != 1) return true
    return stat.txQueue >= 200 && stat.retransmits >= 1
  }

  private fun readLoop(session: SipLine, generation: Int) {
    val socket = session.socket ?: return
    val input = socket.getInputStream()
    val buffer = ByteArray(8192)
    var failure: Throwable? = null
    try {
      while (session.alive.get()) {
        val read = input.read(buffer)
        if (read < 0) {
          Log.i("ZvonSip", "read eof")
          break
        }
        Log.i("ZvonSip", "read $read")
        // Keeps any unfinished tail in the session buffer, so a message split across two reads is
        // parsed whole once the second part arrives.
        val messages = synchronized(session.buffer) {
          session.buffer.write(buffer, 0, read)
          val (messages, remainder) = SipCodec.extract(session.buffer.toByteArray())
          session.buffer.reset()
          session.buffer.write(remainder)
          messages
        }
        for (message in messages) {
          Log.i("ZvonSip", "read message ${message.length}")
          logInviteChallenge(message)
          dispatch(session, SipCodec.parse(message))
        }
      }
    } catch (_: Exception) {
    } catch (error: Throwable) {
      failure = error
    }
    // A reader whose connection has already been replaced leaves the session alone.
    if (generation != session.generation) return
    // Clears the session's socket only if it is still this reader's, and marks the account
    // unregistered.
    if (session.socket === socket) {
      session.alive.set(false)
      session.registered = false
      try {
        socket.close()
      } catch (_: Exception) {
      }
      session.socket = null
    }
    // Any caller still blocked in sendAndWait, nextMessage or sendAuthenticatedInvite is woken
    // with sip_closed instead of waiting out its timeout.
    failWaiters(session, SipFailure("sip_closed"))
    if (failure != null) throw failure
  }

  private fun dispatch(session: SipLine, message: ParsedSip) {
    // Only responses update the learned public address, from the Via that comes back to us.
    if (message.isRequest) Log.i("ZvonSip", "<< ${message.method}") else {
      Log.i("ZvonSip", "<< ${message.statusCode} ${message.reason}")
      notePublicSip(message)
    }
    if (message.isRequest) {
      handleRequest(session, message)
      return
    }
    val code = message.statusCode ?: 0
    // Early and final SDP are applied only for the account carrying the call, so the media peer
    // can be set during ringing.
    if (dialog == session && (code == 180 || code == 183 || code in 200..299)) applySdp(message)
    // Responses are matched to waiters strictly in FIFO order, not by CSeq or branch. A response
    // arriving with no waiter is queued in the inbox for nextMessage. The reply to a CANCEL is
    // dropped: hangup sends the CANCEL without waiting, and its 200 is not the INVITE's answer.
    if (message.header("CSeq")?.endsWith("CANCEL") == true) return
    val waiter = synchronized(session.waiters) { if (session.waiters.isNotEmpty()) session.waiters.removeFirst() else null }
    if (waiter != null) waiter.complete(message) else {
      synchronized(session.waiters) { session.inbox.add(message) }
      // Ringing and early states are emitted here only when no waiter took the response; otherwise
      // `waitUntil` emits them.
      if (dialog == session && code == 180) emit("ringing")
      if (dialog == session && code == 183) emit("early")
    }
  }

  private fun handleRequest(session: SipLine, message: ParsedSip) {
    val method = message.method ?: return
    when (method) {
      "INVITE" -> onInvite(session, message)
      "ACK" -> {
        // Only the flag changes on an ACK; no call state moves.
        incomingAcked = true
        Log.i("ZvonSip", "ACK inbound")
      }
      "CANCEL" -> onCancel(session, message)
      "BYE" -> {
        // The 200 copies Via, From, To, Call-ID and CSeq from the BYE; the call ends only if the
        // BYE came on the account that carries it.
        sendRaw(session, listOf("SIP/2.0 200 OK", "Via: ${message.header("Via") ?: ""}", "From: ${message.header("From") ?: ""}", "To: ${message.header("To") ?: ""}", "Call-ID: ${message.header("Call-ID") ?: callId}", "CSeq: ${message.header("CSeq") ?: ""}", "Content-Length: 0", "", "").joinToString("\r\n"))
        if (dialog == session) {
          incoming = null
          answered = false
          dialog = null
          stopMedia()
          emit("ended")
        }
      }
      "OPTIONS", "INFO" -> sendRaw(session, SipUas.reply(200, "OK", message, incomingToTag.ifEmpty { null }))
    }
  }

  fun presentIncoming() {
    val cx = appContext ?: return
    // Shows the notice again only while a call is still ringing in.
    if (state != "incoming") return
    ZvonNotices.showIncoming(cx, incomingFromNumber, incomingToNumber)
  }

  private fun onInvite(session: SipLine, invite: ParsedSip) {
    val inviteCallId = invite.header("Call-ID") ?: ""
    // A repeated INVITE for the call already ringing gets another 180 rather than a busy reply.
    if (state == "incoming" && incoming != null && inviteCallId.isNotEmpty() && inviteCallId == callId) {
      sendRaw(session, SipUas.reply(180, "Ringing", invite, incomingToTag))
      return
    }
    // Any new INVITE during another call is refused with 486 under a fresh tag.
    if (callInProgress()) {
      sendRaw(session, SipUas.reply(486, "Busy Here", invite, SipDigest.token()))
      return
    }
    dialog = session
    bind(session)
    stopMedia()
    audio?.resetFlags()
    Log.i("ZvonSip", "RESET mute=false speaker=false")
    incoming = invite
    incomingAcked = false
    incomingToTag = SipDigest.token()
    incomingFromNumber = SipUas.sipUser(invite.header("From"))
    // The called number comes from the account's own number, then from the To user, then from the
    // request URI.
    incomingToNumber = session.fromNumber.ifEmpty { SipUas.sipUser(invite.header("To")) }
    if (incomingToNumber.isEmpty()) incomingToNumber = SipUas.sipUser(invite.uri)
    callId = invite.header("Call-ID") ?: callId
    // Shares our tag with `toTag`, so DTMF and hangup treat the incoming dialog as established
    // once answered.
    toTag = incomingToTag
    Log.i("ZvonSip", "INVITE via=${invite.headers["via"]?.size ?: 0} rr=${invite.headers["record-route"]?.size ?: 0} call-id=$callId")
    // 100 and then 180 go out before the UI and notifications are told, so the caller hears
    // ringing at once.
    sendRaw(session, SipUas.reply(100, "Trying", invite))
    sendRaw(session, SipUas.reply(180, "Ringing", invite, incomingToTag))
    emit("incoming", callId)
    appContext?.let { ZvonNotices.showIncoming(it, incomingFromNumber, incomingToNumber) }
    appContext?.let { ZvonCalls.reportIncoming(it, incomingFromNumber, incomingToNumber) }
  }

  private fun onCancel(session: SipLine, cancel: ParsedSip) {
    // The CANCEL itself always gets 200; the call changes only if an INVITE is stored and it
    // arrived on the call's account.
    sendRaw(session, SipUas.reply(200, "OK", cancel, incomingToTag.ifEmpty { null }))
    val invite = incoming
    if (invite == null || dialog != session) return
    // A call still ringing gets 487 for its INVITE; one already answered is closed locally without
    // any further message.
    if (state == "incoming") {
      sendRaw(session, SipUas.reply(487, "Request Terminated", invite, incomingToTag))
      incoming = null
      dialog = null
      emit("cancelled")
    } else if (answered || state == "active") {
      Log.i("ZvonSip", "CANCEL after answer")
      incoming = null
      answered = false
      dialog = null
      stopMedia()
      emit("ended")
    }
  }

  private fun sendRegister(session: SipLine): Map<String, Any?> {
    // The Call-ID and From tag are shared by the first and the authenticated REGISTER, which use
    // CSeq 1 and 2.
    val id = SipDigest.token() + "@zvon"
    val tag = SipDigest.token()
    val targetUri = "sip:${session.username}@${session.server}"
    val first = waitUntil(session, sendAndWait(session, buildRegister(session, targetUri, tag, id, 1, null, null)), finalResponse)
    val response = if (first.statusCode == 401 || first.statusCode == 407) {
      val header = if (first.statusCode == 407) "Proxy-Authorization" else "Authorization"
      // The digest URI is the registrar URI, not the address of record.
      val authorization = digest(first, "REGISTER", "sip:${session.server}", session)
      waitUntil(session, sendAndWait(session, buildRegister(session, targetUri, tag, id, 2, authorization, header)), finalResponse)
    } else first
    val code = response.statusCode ?: 0
    Log.i("ZvonSip", "REGISTER $code ${response.reason}")
    // The port, transport and expiry in the result are fixed values, not read from the server's
    // reply.
    return mapOf("ok" to (code in 200..299), "statusCode" to code, "reason" to response.reason, "registrarHost" to session.server, "registrarPort" to 5060, "transport" to session.transport, "callId" to id, "expiresSeconds" to 3600)
  }

  private fun buildRegister(line: SipLine, targetUri: String, tag: String, id: String, cseq: Int, authorization: String?, authHeader: String?): String {
    // Every REGISTER gets a new branch, so each is its own transaction.
    val branch = "z9hG4bK" + SipDigest.token()
    val headers =
      mutableListOf(
          "REGISTER sip:${line.server} SIP/2.0",
          "Via: SIP/2.0/TCP ${line.localHost}:${line.localPort};branch=$branch;rport;alias",
          "Max-Forwards: 70",
          "From: <$targetUri>;tag=$tag",
          "To: <$targetUri>",
          "Call-ID: $id",
          "CSeq: $cseq REGISTER",
          "Contact: ${registrationContact(line)}",
          "Expires: 3600",
          "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, INFO",
          "Supported: outbound, path",
          "User-Agent: ZVON/3B3"
        )
    // The auth header goes in only when both its name and value are given, as on the second
    // attempt.
    if (authorization != null && authHeader != null) headers.add("$authHeader: $authorization")
    headers.add("Content-Length: 0")
    return headers.joinToString("\r\n") + "\r\n\r\n"
  }

  /**
   * Each call raises `refreshGen`, so a task from an older chain sees a newer number and stops;
   * registering twice leaves one chain running every 30 s.
   */
  private fun scheduleRefresh(session: SipLine) {
    session.refreshGen += 1
    val gen = session.refreshGen
    scheduler.schedule({
      if (gen != session.refreshGen) return@schedule
      try {
        // Skips the REGISTER only when this account carries a call in progress; other accounts
        // keep refreshing.
        if (dialog != session || !callInProgress()) {
          ensureTcp(session)
          session.registered = sendRegister(session)["ok"] == true
        }
      } catch (_: Exception) {
        session.registered = false
      }
      if (gen == session.refreshGen) scheduleRefresh(session)
    }, 30, TimeUnit.SECONDS)
  }

  private fun sendAndWait(session: SipLine, request: String): ParsedSip {
    // The waiter is queued before the send, so a reply that arrives quickly still finds it.
    val future = CompletableFuture<ParsedSip>()
    synchronized(session.waiters) { session.waiters.add(future) }
    try {
      sendRaw(session, request)
    } catch (error: Exception) {
      synchronized(session.waiters) { session.waiters.remove(future) }
      throw error
    }
    // A timeout after 20 s and a `sip_closed` failure both surface as `sip_timeout`.
    return try {
      future.get(20, TimeUnit.SECONDS)
    } catch (_: Exception) {
      synchronized(session.waiters) { session.waiters.remove(future) }
      throw SipFailure("sip_timeout")
    }
  }

  /**
   * Reads up to 20 further messages until `done` accepts a status code, and returns the last one
   * read even if it is not final.
   */
  private fun waitUntil(session: SipLine, first: ParsedSip, done: (Int) -> Boolean): ParsedSip {
    var response = first
    repeat(20) {
      val code = response.statusCode
      if (code != null) {
        if (dialog == session && code == 180) emit("ringing")
        if (dialog == session && code == 183) emit("early")
      }
      if (code != null && done(code)) return response
      // After a provisional reply the far side rings, so the final one may take as long as a
      // proxy's 3-minute INVITE timer.
      response = nextMessage(session, if (code in 100..199) 180L else 20L)
    }
    return response
  }

  /**
   * Takes a queued response first; otherwise it waits for the next one unless the connection has
   * already closed.
   */
  private fun nextMessage(session: SipLine, seconds: Long): ParsedSip {
    val future = CompletableFuture<ParsedSip>()
    synchronized(session.waiters) {
      if (session.inbox.isNotEmpty()) return session.inbox.removeFirst()
      // A connection that closed after the last response has already failed its waiters.
      if (!session.alive.get()) throw SipFailure("sip_closed")
      session.waiters.add(future)
    }
    return try {
      future.get(seconds, TimeUnit.SECONDS)
    } catch (_: Exception) {
      synchronized(session.waiters) { session.waiters.remove(future) }
      throw SipFailure("sip_timeout")
    }
  }

  /**
   * The first token of the first line names the method for logging; a response logs as "SIP/2.0".
   */
  private fun sendRaw(session: SipLine, request: String) {
    val output = session.socket?.getOutputStream() ?: throw SipFailure("sip_not_connected")
    val method = request.lineSequence().firstOrNull()?.substringBefore(' ') ?: ""
    Log.i("ZvonSip", ">> $method via ${session.localHost}:${session.localPort}")
    if (method == "INVITE" && request.contains("Proxy-Authorization:", ignoreCase = true)) {
      logAuthenticatedInvite(session, request)
    }
    synchronized(lock) {
      output.write(request.toByteArray(Charsets.UTF_8))
      output.flush()
    }
  }

  /**
   * Waiters are copied and cleared under the lock, then failed outside it so their callers never
   * run while it is held.
   */
  private fun failWaiters(session: SipLine, error: Exception) {
    val waiters = synchronized(session.waiters) {
      val copy = session.waiters.toList()
      session.waiters.clear()
      copy
    }
    waiters.forEach { it.completeExceptionally(error) }
  }

  /**
   * "svc_x" becomes sip:svc_x@server; "(555) 010-2030" has 10 digits and becomes
   * sip:+5550102030@server; "1234" has fewer than 8 digits and becomes sip:1234@server.
   */
  private fun sipDest(): String {
    val raw = destination.trim()
    if (raw.startsWith("sip:", ignoreCase = true)) return raw
    if (raw.startsWith("svc_", ignoreCase = true)) return "sip:$raw@$server"
    val digits = raw.filter { it.isDigit() }
    return if (digits.length >= 8) "sip:+$digits@$server" else "sip:$raw@$server"
  }

  private fun sipFrom(): String = "sip:$username@$server"

  private fun makeInvite(authorization: String?, authHeader: String?, cseq: Int): String {
    val target = sipDest()
    val offer = SipSdp.buildPcmuOffer(mediaHost, mediaPort)
    Log.i("ZvonSip", "INVITE sdp c=$mediaHost m=$mediaPort")
    val branch = "z9hG4bK" + SipDigest.token()
    // The branch is recorded so that a later challenge ACK or CANCEL can name this INVITE's
    // transaction.
    lastInviteBranch = branch
    val headers =
      mutableListOf(
          "INVITE $target SIP/2.0",
          "Via: SIP/2.0/TCP $localHost:$localSipPort;branch=$branch;rport;alias",
          "Max-Forwards: 70",
          "From: <${sipFrom()}>;tag=$fromTag",
          "To: <$target>",
          "Call-ID: $callId",
          "CSeq: $cseq INVITE",
          "Contact: ${dialogContact()}",
          "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, INFO",
          "User-Agent: ZVON/3B3",
          "Content-Type: application/sdp"
        )
    if (authorization != null && authHeader != null) headers.add("$authHeader: $authorization")
    val body = offer.toByteArray(Charsets.UTF_8)
    // Content-Length counts UTF-8 bytes of the SDP body, not characters.
    headers.add("Content-Length: ${body.size}")
    return headers.joinToString("\r\n") + "\r\n\r\n" + offer
  }

  private fun makeAckForChallenge(response: ParsedSip): String {
    val target = sipDest()
    // Uses the response's To header with its tag, falling back to an untagged target URI.
    val to = response.header("To") ?: "<$target>"
    return listOf(
      "ACK $target SIP/2.0",
      "Via: SIP/2.0/TCP $localHost:$localSipPort;branch=$lastInviteBranch;rport",
      "Max-Forwards: 70",
      "From: <${sipFrom()}>;tag=$fromTag",
      "To: $to",
      "Call-ID: $callId",
      "CSeq: $inviteCseq ACK",
      "Content-Length: 0",
      "",
      ""
    ).joinToString("\r\n")
  }

  private fun makeAck(): String {
    val target = sipDest()
    // The ACK for a 2xx gets a new branch and carries the remote tag stored by `invite`.
    val to = toTag?.let { "<$target>;tag=$it" } ?: "<$target>"
    return listOf("ACK $target SIP/2.0", "Via: SIP/2.0/TCP $localHost:$localSipPort;branch=z9hG4bK${SipDigest.token()};rport", "Max-Forwards: 70", "From: <${sipFrom()}>;tag=$fromTag", "To: $to", "Call-ID: $callId", "CSeq: $inviteCseq ACK", "Content-Length: 0", "", "").joinToString("\r\n")
  }

  private fun makeMethod(method: String, cseq: Int, includeTag: Boolean): String {
    val target = sipDest()
    val toUri = "<$target>"
    val to = if (includeTag && toTag != null) "$toUri;tag=$toTag" else toUri
    // A CANCEL belongs to the INVITE's transaction, so it carries that INVITE's branch.
    val branch = if (method == "CANCEL") lastInviteBranch else "z9hG4bK${SipDigest.token()}"
    return listOf(
      "$method $target SIP/2.0",
      "Via: SIP/2.0/TCP $localHost:$localSipPort;branch=$branch;rport",
      "Max-Forwards: 70",
      "From: <${sipFrom()}>;tag=$fromTag",
      "To: $to",
      "Call-ID: $callId",
      "CSeq: $cseq $method",
      "Content-Length: 0",
      "",
      ""
    ).joinToString("\r\n")
  }

  private fun makeInfo(digit: String): String {
    val target = sipDest()
    val body = "Signal=$digit\r\nDuration=160\r\n"
    // An incoming call's INFO is addressed as its BYE is.
    if (incoming != null) return makeIncomingRequest("INFO", body, "application/dtmf-relay")
    // Each INFO takes the next CSeq number, above the INVITE and previous requests, and leaves the
    // one after it for the BYE.
    val cseq = nextCseq++
    val toUri = "<$target>"
    val to = toTag?.let { "$toUri;tag=$it" } ?: toUri
    val bodyBytes = body.toByteArray(Charsets.UTF_8)
    return listOf(
      "INFO $target SIP/2.0",
      "Via: SIP/2.0/TCP $localHost:$localSipPort;branch=z9hG4bK${SipDigest.token()};rport",
      "Max-Forwards: 70",
      "From: <${sipFrom()}>;tag=$fromTag",
      "To: $to",
      "Call-ID: $callId",
      "CSeq: $cseq INFO",
      "Content-Type: application/dtmf-relay",
      "Content-Length: ${bodyBytes.size}",
      "",
      body
    ).joinToString("\r\n")
  }

  private fun makeIncomingRequest(method: String, body: String = "", contentType: String? = null): String {
    // Targets the caller's Contact URI and swaps From and To against the stored INVITE, with our
    // incoming tag on From.
    val target = SipUas.sipUri(incoming?.header("Contact")) ?: "sip:$username@$server"
    val from = incoming?.header("From") ?: "<sip:$incomingFromNumber@$server>"
    val id = incoming?.header("Call-ID") ?: callId
    // The counter is raised before use, so each request carries one more than the value stored
    // before it.
    nextCseq += 1
    val content = listOfNotNull(contentType?.let { "Content-Type: $it" }, "Content-Length: ${body.toByteArray(Charsets.UTF_8).size}")
    return (listOf("$method $target SIP/2.0", "Via: SIP/2.0/TCP $localHost:$localSipPort;branch=z9hG4bK${SipDigest.token()};rport", "Max-Forwards: 70", "From: <sip:$username@$server>;tag=$incomingToTag", "To: $from", "Call-ID: $id", "CSeq: $nextCseq $method") + content + listOf("", body)).joinToString("\r\n")
  }

  private fun digest(challenge: ParsedSip, method: String, uri: String, session: SipLine? = null): String {
    val headerName = if (challenge.statusCode == 407) "Proxy-Authenticate" else "WWW-Authenticate"
    val parsed = SipDigest.parseDigest(challenge.header(headerName) ?: "")
    // Takes the first offered qop, so "auth,auth-int" gives "auth"; with qop the count is fixed at
    // 00000001 and a new cnonce is made each time.
    val qop = parsed["qop"]?.split(",")?.firstOrNull()?.trim()
    val nc = if (qop != null) "00000001" else null
    val cnonce = if (qop != null) SipDigest.token() else null
    val user = session?.username ?: username
    val pass = session?.password ?: password
    val host = session?.server ?: server
    // The realm falls back to the server host, and the algorithm named in the header falls back to
    // MD5.
    val realm = parsed["realm"] ?: host
    val response = SipDigest.response(user, pass, realm, parsed["nonce"] ?: "", method, uri, qop, nc, cnonce)
    val parts = mutableListOf("Digest username=\"$user\"", "realm=\"$realm\"", "nonce=\"${parsed["nonce"] ?: ""}\"", "uri=\"$uri\"", "response=\"$response\"", "algorithm=${parsed["algorithm"] ?: "MD5"}")
    parsed["opaque"]?.let { parts.add("opaque=\"$it\"") }
    if (qop != null && nc != null && cnonce != null) {
      parts.add("qop=$qop")
      parts.add("nc=$nc")
      parts.add("cnonce=\"$cnonce\"")
    }
    return parts.joinToString(", ")
  }

  private fun notePublicSip(message: ParsedSip) {
    val via = message.header("Via") ?: return
    // A Via holding received=H;rport=40312 sets the public host to H and the port to 40312; the
    // change is logged only when a value differs.
    val host = Regex("(?i)\\breceived=([^;,\\s]+)").find(via)?.groupValues?.getOrNull(1)
    val rport = Regex("(?i)\\brport=(\\d+)").find(via)?.groupValues?.getOrNull(1)?.toIntOrNull()
    val changed = (!host.isNullOrBlank() && host != publicSipHost) ||
      (rport != null && rport > 0 && rport != publicSipPort)
    if (!host.isNullOrBlank()) publicSipHost = host
    if (rport != null && rport > 0) publicSipPort = rport
    if (changed) Log.i("ZvonSip", "SIP public $publicSipHost:$publicSipPort")
  }

  private fun registrationContact(session: SipLine): String {
    val host = publicSipHost
    // The public address is used only when both host and port are known; otherwise the socket's
    // local address is used.
    return if (!host.isNullOrBlank() && publicSipPort > 0) {
      "<sip:${session.username}@$host:$publicSipPort;transport=tcp>"
    } else {
      "<sip:${session.username}@${session.localHost}:${session.localPort};transport=tcp>"
    }
  }

  private fun dialogContact(): String {
    val host = publicSipHost ?: localHost
    // The host may be public while the port stays local when no rport has been seen.
    val port = if (publicSipHost != null && publicSipPort > 0) publicSipPort else localSipPort
    return "<sip:$username@$host:$port;transport=tcp>"
  }

  private fun logSdp(label: String, body: String) {
    // Logs only the connection, media and rtpmap lines, or "none" when there are none.
    val lines = body.replace("\r", "").split("\n").filter {
      it.startsWith("c=") || it.startsWith("m=") || it.startsWith("a=rtpmap")
    }
    Log.i("ZvonSip", "$label ${if (lines.isEmpty()) "none" else lines.joinToString(" | ")}")
  }

  private fun applySdp(message: ParsedSip) {
    // Bodies without an SDP, or with any codec other than PCMU/8000, leave the current peer as it
    // is.
    val remoteSdp = SipSdp.parse(message.body) ?: return
    if (!SipSdp.isNegotiatedPcmu8000(remoteSdp)) {
      Log.i("ZvonSip", "SDP remote rejected ${remoteSdp.ip}:${remoteSdp.port} ${remoteSdp.encoding}/${remoteSdp.clockRate}")
      return
    }
    remote = remoteSdp
    val peer = InetSocketAddress(remoteSdp.ip, remoteSdp.port)
    rtpPeer = peer
    // Incoming RTP is accepted only from the SDP address set here.
    rtpSource = peer.address
    Log.i("ZvonSip", "SDP remote ${remoteSdp.ip}:${remoteSdp.port} ${remoteSdp.encoding}/${remoteSdp.clockRate}")
  }

  private fun startRtp() {
    rtp?.close()
    // Binds an ephemeral UDP port and runs STUN on that same socket, so the mapped port belongs to
    // the socket that carries RTP.
    val socket = DatagramSocket(0)
    rtp = socket
    rtpPort = socket.localPort
    rtpSeq = 1
    rtpInCount = 0
    rtpOutCount = 0
    val stun = SipStun.lookup(socket)
    if (stun != null) {
      mediaHost = stun.host
      mediaPort = stun.port
      Log.i("ZvonSip", "STUN ${stun.host}:${stun.port} local=$localHost:$rtpPort")
    } else {
      mediaHost = publicSipHost ?: localHost
      mediaPort = rtpPort
      Log.i("ZvonSip", "STUN failed media=$mediaHost:$mediaPort local=$localHost:$rtpPort")
    }
    Thread({
      val packet = ByteArray(1500)
      while (!socket.isClosed) {
        try {
          val datagram = DatagramPacket(packet, packet.size)
          socket.receive(datagram)
          val source = rtpSource
          // Datagrams from any address other than the SDP peer's are dropped.
          if (source == null || datagram.address != source) continue
          rtpInCount += 1
          val next = InetSocketAddress(datagram.address, datagram.port)
          // The peer port follows wherever packets actually come from, so outbound audio goes back
          // to that port.
          if (rtpPeer != next) {
            rtpPeer = next
            Log.i("ZvonSip", "RTP in ${datagram.address.hostAddress}:${datagram.port}")
          }
          // The packet is trimmed to the datagram length before its payload is taken.
          SipRtp.payload(packet.copyOf(datagram.length))?.let { audio?.pushInbound(it) }
        } catch (_: Exception) {
          // Receive fails once `stopMedia` or the next `startRtp` closes the socket, which ends
          // this thread.
          break
        }
      }
    }, "zvon-rtp").start()
  }

  private fun startMedia() {
    val context = appContext ?: return
    val player = audio ?: CallAudio(context).also { audio = it }
    // Every call starts unmuted on the earpiece, and each audio frame goes straight to `sendRtp`.
    player.muted = false
    player.setSpeaker(false)
    player.onFrame = { ulaw -> sendRtp(ulaw) }
    player.start()
  }

  private fun stopMedia() {
    Log.i(
      "ZvonSip",
      "RTP stats in=$rtpInCount out=$rtpOutCount mic=${audio?.outboundPackets ?: 0} play=${audio?.inboundPackets ?: 0}",
    )
    // The frame callback is detached before audio stops and the socket closes, so no frame is sent
    // on a closed socket.
    audio?.onFrame = null
    audio?.stop()
    try {
      rtp?.close()
    } catch (_: Exception) {
    }
    rtp = null
    rtpPeer = null
    // Clearing the peer and source leaves `sendRtp` idle until the next SDP arrives.
    rtpSource = null
    remote = null
  }

  private fun sendRtp(ulaw: ByteArray) {
    val socket = rtp ?: return
    // Frames are dropped until `applySdp` has set a peer.
    val peer = rtpPeer ?: return
    // The marker bit is set only while the sequence number is 1.
    val packet = SipRtp.build(rtpSeq == 1, rtpSeq, rtpTs, ssrc, ulaw)
    if (rtpSeq == 1) Log.i("ZvonSip", "RTP out ${peer.address.hostAddress}:${peer.port}")
    // The sequence wraps at 16 bits, so 65535 is followed by 0.
    rtpSeq = (rtpSeq + 1) and 0xFFFF
    // The timestamp advances by 160 per frame, which at the 8000 Hz clock is 20 ms.
    rtpTs += 160
    rtpOutCount += 1
    try {
      socket.send(DatagramPacket(packet, packet.size, peer))
    } catch (_: Exception) {
    }
  }
}

package expo.modules.zvonsip

import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log

/**
 * The system call's connection. Answer presents our own call screen;
 * reject and disconnect are passed on to SipEngine.
 */
internal class ZvonConnection(private val caller: String, private val line: String) : Connection() {
    override fun onAnswer() {
        // Answering from the system UI does not accept the SIP call. It only brings up our own
        // call screen.
        Log.i("ZvonSip", "telecom onAnswer ignored")
        SipEngine.presentIncoming()
    }

    override fun onReject() {
        try { SipEngine.declineIncoming() } catch (_: Exception) {}
        // Disconnects even if the SIP decline throws.
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
    }

    override fun onDisconnect() {
        val state = SipEngine.snapshot()
        // A missing "answered" entry counts as unanswered.
        if (state["state"] == "incoming" && state["answered"] != true) {
            // Dismissed while still ringing unanswered: no hangup to send.
        } else {
            try { SipEngine.hangup() } catch (_: Exception) {}
        }
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }
}

/*
 * Registers a self-managed Telecom phone account and reports incoming calls through it, then keeps
 * the connection Telecom creates so it can be ended later. reportIncoming calls ensureAccount on
 * every report. Below API 26, without a TelecomManager, or when registration throws, nothing is
 * reported. The extras carry the raw caller and line to ZvonConnectionService, which builds the
 * connection and passes it back through hold; disconnect ends it and drops it.
 */
package expo.modules.zvonsip

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Telecom integration through our own self-managed PhoneAccount. Failures
 * are swallowed; the notification path still rings.
 */
internal object ZvonCalls {

    /**
     * The handle id is always "zvon", so each call registers the same account again instead of
     * adding a new one.
     */
    fun ensureAccount(context: Context): PhoneAccountHandle? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return null
        val handle = PhoneAccountHandle(ComponentName(context, ZvonConnectionService::class.java), "zvon")
        val account = PhoneAccount.builder(handle, "ZVON")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build()
        return try { tm.registerPhoneAccount(account); handle } catch (_: Exception) { null }
    }

    fun reportIncoming(context: Context, caller: String, line: String) {
        val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
        val handle = ensureAccount(context) ?: return
        val extras = Bundle().apply {
            putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                android.net.Uri.fromParts("tel", caller.ifBlank { "sip:unknown" }.filter { it.isDigit() || it == '+' }, null),
            )
            // The unfiltered caller and the line travel as extras so the connection service can
            // show them as they are.
            putString("zvon_caller", caller)
            putString("zvon_line", line)
        }
        try { tm.addNewIncomingCall(handle, extras) } catch (_: Exception) {}
    }

    // Single active telecom connection handle; only for disconnect cleanup.
    private var connection: ZvonConnection? = null

    /**
     * Replaces any earlier connection without disconnecting it.
     */
    fun hold(next: ZvonConnection) { connection = next }

    /**
     * When nothing is held, each step does nothing.
     */
    fun disconnect() {
        connection?.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        connection?.destroy()
        connection = null
    }
}

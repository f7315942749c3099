/*
 * Telecom calls onCreateIncomingConnection after an incoming call has been reported. The method
 * turns the request's extras into a ringing ZvonConnection and passes it to ZvonCalls so it can be
 * disconnected later.
 */
package expo.modules.zvonsip

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** Telecom binds here when ZvonCalls.reportIncoming() asks. */
internal class ZvonConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        // Falls back to the address's number, which has already been reduced to digits and '+'.
        val caller = request?.extras?.getString("zvon_caller")
            ?: request?.address?.schemeSpecificPart.orEmpty()
        val line = request?.extras?.getString("zvon_line").orEmpty()
        val connection = ZvonConnection(caller, line)
        connection.setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
        // Caller "+15550102000" with line "Office" shows as "+15550102000 → Office". A blank line
        // shows the caller alone.
        connection.setCallerDisplayName(caller + if (line.isNotBlank()) " → $line" else "", TelecomManager.PRESENTATION_ALLOWED)
        connection.setRinging()
        // Only created connections are held. A failed creation leaves the holder unchanged.
        ZvonCalls.hold(connection)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        // Nothing to do here.
    }
}

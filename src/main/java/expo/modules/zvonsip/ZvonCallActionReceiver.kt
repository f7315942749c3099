package expo.modules.zvonsip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Buttons on the ringing notification. Answer runs on a worker thread:
 * it accepts the call, then opens the call screen. Decline declines
 * directly. Either way the ringing notification is cancelled.
 */
class ZvonCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "answer" -> {
                val caller = intent.getStringExtra("caller").orEmpty()
                val open = Intent(Intent.ACTION_VIEW,
                    Uri.parse("blondeiconphonev2://active-call?name=${Uri.encode(caller)}&incoming=1"))
                open.setPackage(context.packageName)
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Runs off the receiver's thread. The call is accepted first and the screen opened
                // second. Each step swallows its own failure, so a failed answer still opens the
                // screen.
                Thread({
                    try { SipEngine.answerIncoming() } catch (_: Exception) {}
                    try { context.startActivity(open) } catch (_: Exception) {}
                }, "zvon-answer").start()
            }
            "decline" -> try { SipEngine.declineIncoming() } catch (_: Exception) {}
        }
        // Runs for every action, unknown ones included. It also runs immediately, not after the
        // answer thread finishes.
        ZvonNotices.cancelIncoming(context)
    }
}

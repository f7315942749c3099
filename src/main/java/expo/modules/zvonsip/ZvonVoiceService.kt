/*
 * ZvonVoiceService exists to hold the registration notice in the foreground. On Android 8 and
 * later, start uses startForegroundService, and the service must then call startForeground, which
 * onStartCommand does on every start.
 */
package expo.modules.zvonsip

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** Foreground service that keeps the registered line alive, with the ongoing "Line registered" notice. */
class ZvonVoiceService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(ZvonNotices.VOICE_ID, ZvonNotices.registration(this))
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ZvonVoiceService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }
    }
}

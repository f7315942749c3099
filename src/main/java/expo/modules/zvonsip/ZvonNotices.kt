/*
 * Builds and posts the app's notifications, and caches the application context so the no-argument
 * cancelIncoming can work without a Context. ensure creates the three channels and runs before
 * each notification is built. An incoming call posts an ongoing call notification with Decline and
 * Answer broadcast actions, starts a looping ringtone kept in ringtone, and also opens the call
 * screen directly. cancelIncoming undoes both the ringtone and the notification. SMS notifications
 * use one id per conversation.
 */
package expo.modules.zvonsip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Process-local notifications with plain Android APIs: the registration
 * notification, incoming-call ringing with a full-screen call screen, and
 * SMS notifications.
 */
internal object ZvonNotices {
    /**
     * Creating a channel again with an existing id keeps its old importance and sound, so changing
     * those settings needs a new id.
     */
    const val CHANNEL_CALLS = "zvon-calls-ring"
    const val CHANNEL_VOICE = "zvon-voice"
    const val CHANNEL_SMS = "zvon-sms"
    const val VOICE_ID = 41
    /**
     * Fixed id, so a new incoming call replaces the previous ringing notification, and
     * cancelIncoming removes it by the same id.
     */
    const val INCOMING_ID = 42
    /**
     * Set only by startRing and cleared by stopRing, so at most one ringtone is referenced.
     */
    private var ringtone: Ringtone? = null
    /**
     * Set by ensure. It stays null until ensure first runs, and only the no-argument
     * cancelIncoming reads it.
     */
    private var app: Context? = null

    fun ensure(context: Context) {
        // The context is stored before the API check, so it is cached on older releases too.
        app = context.applicationContext
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_VOICE, "ZVON voice", NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SMS, "ZVON messages", NotificationManager.IMPORTANCE_HIGH),
        )
        // Call channel: ringtone sound, public on the lock screen, vibration.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_CALLS, "ZVON calls", NotificationManager.IMPORTANCE_HIGH).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
            },
        )
    }

    /**
     * Builds the ongoing "Line registered" notification on the low-importance voice channel and
     * returns it without posting it.
     */
    fun registration(context: Context): Notification {
        ensure(context)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, CHANNEL_VOICE)
        else Notification.Builder(context)
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("ZVON")
            .setContentText("Line registered")
            .setOngoing(true)
            .build()
    }

    fun showIncoming(context: Context, caller: String, line: String) {
        ensure(context)
        val title = caller.ifBlank { "Incoming call" }
        val subtitle = if (line.isBlank()) "ZVON line" else "To $line"
        // Uses the same deep link as the direct launch below, so tapping the notification and the
        // full-screen intent open the same screen.
        val activity = viewIntent(context,
            "blondeiconphonev2://incoming-call?phone=${Uri.encode(caller)}&line=${Uri.encode(line)}&name=${Uri.encode(caller)}",
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, CHANNEL_CALLS) else Notification.Builder(context)
        builder.setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setFullScreenIntent(activity, true)
            .setContentIntent(activity)
            .addAction(callAction(context, "decline", caller, line))
            .addAction(callAction(context, "answer", caller, line))
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        // On API 26 and later the channel's sound applies. This builder sound is used only on
        // older releases.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        context.getSystemService(NotificationManager::class.java).notify(INCOMING_ID, builder.build())
        // The ringtone plays on its own until stopRing or cancelIncoming.
        startRing(context)
        // Also launch the call screen directly with the same deep link.
        // Package-scoped so no other app can resolve the VIEW intent.
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse(
            "blondeiconphonev2://incoming-call?phone=${Uri.encode(caller)}&line=${Uri.encode(line)}&name=${Uri.encode(caller)}",
        ))
        launch.setPackage(context.packageName)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The activity start is posted to the main thread. If it fails, the failure is only
        // logged, and the full-screen notification is left as the way in.
        Handler(Looper.getMainLooper()).post {
            try { context.startActivity(launch) } catch (error: Exception) {
                Log.i("ZvonSip", "incoming ui ${error.message}")
            }
        }
    }

    /**
     * Stops the ringtone before removing the notification, so the sound ends even if the cancel
     * has no effect.
     */
    fun cancelIncoming(context: Context) {
        stopRing()
        context.getSystemService(NotificationManager::class.java).cancel(INCOMING_ID)
    }

    private fun startRing(context: Context) {
        // Stops any earlier ringtone so two rings never overlap. If the device has no default
        // ringtone, nothing plays.
        stopRing()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: return
        val ringtone = RingtoneManager.getRingtone(context, uri) ?: return
        ringtone.audioAttributes = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Looping is available only from API 28. On older releases the ringtone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.isLooping = true
        ringtone.play()
        this.ringtone = ringtone
        Log.i("ZvonSip", "RING start")
    }

    private fun stopRing() {
        // Errors from stop are ignored, and the reference is cleared either way.
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
    }

    /**
     * Returns Unit and does nothing until ensure has cached a context.
     */
    fun cancelIncoming() = app?.let { cancelIncoming(it) } ?: Unit

    fun showSms(context: Context, conversationId: String, title: String, body: String) {
        ensure(context)
        val activity = viewIntent(context, "blondeiconphonev2://messages/$conversationId")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, CHANNEL_SMS) else Notification.Builder(context)
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title.ifBlank { "ZVON" })
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(activity)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build()
        // Keyed by the conversation id's hash, so a new message replaces the earlier notification
        // for the same conversation.
        context.getSystemService(NotificationManager::class.java).notify(conversationId.hashCode(), notification)
    }

    private fun viewIntent(context: Context, url: String): PendingIntent {
        // Explicit package so the VIEW intent resolves only to this app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.setPackage(context.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the URL's hash. Different links get separate PendingIntents, and the
        // same link reuses one, which FLAG_UPDATE_CURRENT refreshes.
        return PendingIntent.getActivity(context, url.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // Notification action -> an explicit broadcast to our own receiver.
    private fun callAction(context: Context, action: String, caller: String, line: String): Notification.Action {
        // Any action other than "answer" gets the "Decline" label.
        val label = if (action == "answer") "Answer" else "Decline"
        // No icon (0); the label is what is shown.
        return Notification.Action.Builder(0, label, actionIntent(context, action, caller, line)).build()
    }

    private fun actionIntent(context: Context, action: String, caller: String, line: String): PendingIntent {
        val intent = Intent(context, ZvonCallActionReceiver::class.java)
        intent.action = action
        intent.putExtra("caller", caller)
        intent.putExtra("line", line)
        // The request code is the action's hash, so Answer and Decline stay separate
        // PendingIntents. FLAG_UPDATE_CURRENT rewrites the caller and line extras for each new
        // call.
        return PendingIntent.getBroadcast(
            context, action.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}

package expo.modules.zvonsip

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Delegates to the shared SipEngine. register/invite and the other blocking
 * calls run on a worker so TCP work stays off the JS thread; setMuted and
 * setSpeaker run on the UI thread.
 */
class ZvonSipModule : Module() {

    // SIP/TCP work runs off the JS thread, a single thread keeps it ordered.
    private val work: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Submits to the single worker and blocks the caller until the body finishes. Calls run in
     * submission order, and a thrown exception reaches the caller wrapped in ExecutionException.
     */
    private fun <T> blocking(body: () -> T) = work.submit<T> { body() }.get()

    // Audio focus/route changes and event emission run on the UI thread;
    // a 2s timeout keeps a busy UI thread from stalling the caller.
    private val main = Handler(Looper.getMainLooper())

    private fun <T> onMain(body: () -> T): T {
        // Run inline when already on the UI thread; posting and then waiting on the task from that
        // thread would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) return body()
        val task = FutureTask { body() }
        main.post(task)
        // Throws TimeoutException after 2 seconds, but the posted task is not cancelled and may
        // still run on the UI thread later.
        return task.get(2, TimeUnit.SECONDS)
    }

    override fun definition() = ModuleDefinition {
        Name("ZvonSip")
        Events("onSipState")
        Constants(
            "implementation" to "zvon-native-tcp-digest",
            "codec" to "g711u",
            "dtmf" to "sip-info"
        )

        OnCreate {
            // Without a React context nothing is attached and no onSipState events are forwarded.
            appContext.reactContext?.let { rc ->
                SipEngine.attach(rc)
                ZvonNotices.ensure(rc)
                ZvonCalls.ensureAccount(rc)
                // Forward engine state changes to JS on the UI thread.
                SipEngine.onState = { state, callId, from, to, direction ->
                    main.post {
                        sendEvent(
                            "onSipState",
                            mapOf(
                                "state" to state,
                                "callId" to (callId ?: ""),
                                "from" to from,
                                "to" to to,
                                "direction" to direction
                            )
                        )
                    }
                }
            }
        }

        // The worker goes with the module, so a reloaded bundle leaves no thread behind.
        OnDestroy { work.shutdown() }

        Function("isAvailable") { true }

        Function("selectOutbound") { username: String ->
            SipEngine.selectOutbound(username)
        }

        Function("snapshot") { SipEngine.snapshot() }

        AsyncFunction("prepareAudio") {
            blocking { SipEngine.prepareAudio() }
        }

        AsyncFunction("registerAccount") { options: Map<String, Any?> ->
            blocking {
                val server = options["server"]?.toString() ?: ""
                val username = options["username"]?.toString() ?: ""
                val sipPassword = options["sipPassword"]?.toString() ?: ""
                // Transport falls back to "tcp"; the other fields fall back to an empty string.
                val transport = options["transport"]?.toString() ?: "tcp"
                val from = options["from"]?.toString() ?: ""
                SipEngine.register(server, username, sipPassword, transport, from)
            }
        }

        AsyncFunction("invite") { destination: String, allow: Boolean ->
            blocking {
                try {
                    SipEngine.invite(destination, allow)
                } catch (e: Exception) {
                    // Log before rethrowing so a failed INVITE leaves a trace.
                    Log.i("ZvonSip", "INVITE failed ${e.message}")
                    throw e
                }
            }
        }

        AsyncFunction("answerIncoming") {
            blocking { SipEngine.answerIncoming() }
        }

        AsyncFunction("declineIncoming") {
            blocking { SipEngine.declineIncoming() }
        }

        AsyncFunction("hangup") {
            // Not queued on the worker: a pending invite holds it while the far side rings, and
            // the CANCEL must go out then.
            SipEngine.hangup()
        }

        AsyncFunction("setMuted") { muted: Boolean ->
            onMain {
                SipEngine.setMuted(muted)
                // Echoes the requested value rather than reading the state back from the engine.
                mapOf("muted" to muted)
            }
        }

        AsyncFunction("setSpeaker") { on: Boolean ->
            onMain { SipEngine.setSpeaker(on) }
        }

        // DTMF via SIP INFO through the shared SIP engine.
        AsyncFunction("sendDtmf") { digit: String ->
            blocking { SipEngine.sendDtmf(digit) }
        }

        // FCM push registration. Reports firebase_not_configured when the
        // Firebase resources or classes are absent or no token is available.
        AsyncFunction("pushRegistration") {
            val rc = appContext.reactContext
                ?: return@AsyncFunction mapOf("ok" to false, "reason" to "firebase_not_configured")
            // getIdentifier returns 0 when the app has no google_app_id string resource, so
            // Firebase is treated as not configured.
            if (rc.resources.getIdentifier("google_app_id", "string", rc.packageName) == 0)
                return@AsyncFunction mapOf("ok" to false, "reason" to "firebase_not_configured")
            try {
                // Loaded reflectively so the module links without the Firebase
                // SDK; only this call fails when it is missing.
                val firebaseApp = Class.forName("com.google.firebase.FirebaseApp")
                val contextClass = Context::class.java
                val apps = firebaseApp.getMethod("getApps", contextClass).invoke(null, rc) as List<*>
                // Initialize only when no FirebaseApp exists yet, so an already initialized app is
                // reused.
                if (apps.isEmpty()) firebaseApp.getMethod("initializeApp", contextClass).invoke(null, rc)

                val messaging = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
                val instance = messaging.getMethod("getInstance").invoke(null)
                val task = messaging.getMethod("getToken").invoke(instance)
                val tasks = Class.forName("com.google.android.gms.tasks.Tasks")
                val taskClass = Class.forName("com.google.android.gms.tasks.Task")
                // Tasks.await blocks this thread until the token task completes, and throws if it
                // fails.
                val token = tasks.getMethod("await", taskClass).invoke(null, task) as String
                if (token.isNotBlank())
                    mapOf("ok" to true, "token" to token)
                else
                    mapOf("ok" to false, "reason" to "firebase_not_configured")
            } catch (e: ClassNotFoundException) {
                mapOf("ok" to false, "reason" to "firebase_not_configured")
            } catch (e: Exception) {
                mapOf("ok" to false, "reason" to "firebase_not_configured")
            }
        }
    }
}

package expo.modules.zvonsip

import android.os.Looper
import com.dalsalor.v2prototype.MainActivity
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleHost
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The JavaScript side of the app, as far as the example and the tests need it: it creates the
 * module with the Expo context, calls its functions by name and waits for their results while the
 * main looper runs, as the app's UI thread would.
 */
object JsSide {
  /** Robolectric's microphone yields one 20 ms frame of a 400 Hz tone per read, as a real one paces. */
  fun useMicrophone() {
    var phase = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(20)
        for (i in 0 until size) data[offset + i] = (8000 * sin(2 * Math.PI * 400 * phase++ / 8000)).toInt().toShort()
        return size
      }
    })
  }

  fun start(onEvent: (String, Map<String, Any?>) -> Unit): ModuleHost {
    useMicrophone()
    return ModuleHost(ZvonSipModule(), AppContext(RuntimeEnvironment.getApplication(), onEvent)).also { it.create() }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The call's result; its error is thrown as the module threw it. */
  fun await(future: CompletableFuture<Any?>, seconds: Long = 30): Any? {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!future.isDone) {
      if (System.currentTimeMillis() > deadline) throw TimeoutException("no answer in $seconds s")
      idle()
      Thread.sleep(5)
    }
    idle()
    try {
      return future.get()
    } catch (error: ExecutionException) {
      var cause: Throwable = error
      while (cause is ExecutionException && cause.cause != null) cause = cause.cause!!
      throw cause
    }
  }

  /** JSON as the JavaScript bridge hands it over: objects become maps, arrays lists. */
  fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}

/**
 * The start: the app launches, then each input line `name [JSON arguments]` calls that module
 * function, printing its result or error; every onSipState event is printed as it comes.
 */
@RunWith(RobolectricTestRunner::class)
class ZvonSipExample {
  @Test
  fun run() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = JsSide.start { name, body -> println("event $name $body") }
    println("module ${host.definition.name} ${host.definition.constants}")
    val end = "\u0000"
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
      System.`in`.bufferedReader().forEachLine { lines.put(it) }
      lines.put(end)
    }
    while (true) {
      val line = lines.poll(20, TimeUnit.MILLISECONDS)
      JsSide.idle()
      if (line == null || line.isBlank()) continue
      if (line == end) break
      val name = line.trim().substringBefore(' ')
      val json = line.trim().substringAfter(' ', "").trim()
      try {
        val parsed = if (json.isEmpty()) JSONArray() else JSONTokener(json).nextValue()
        val args = if (parsed is JSONArray) JsSide.fromJson(parsed) as List<*> else listOf(JsSide.fromJson(parsed))
        println("$name -> ${JsSide.await(host.call(name, args))}")
      } catch (error: Exception) {
        println("$name error ${error.message}")
      }
    }
  }
}

package expo.modules.zvonsip

import expo.modules.kotlin.modules.ModuleHost
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/**
 * The SIP test bed on 127.0.0.1: Kamailio as registrar and proxy on TCP 5060 (started once in a
 * test JVM, which stops it at exit), and SIPp runs as the far-end phone or as a caller.
 */
object SipTestBed {
  private val dir: File = Files.createTempDirectory("sipbed").toFile()
  private val sipps = mutableListOf<Process>()

  private val kamailio: Process by lazy {
    val process = ProcessBuilder("kamailio", "-f", resource("kamailio.cfg"), "-DD", "-E", "-n", "1")
      .directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "kamailio.log")).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS); dir.deleteRecursively() })
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (runCatching { Socket("127.0.0.1", 5060).close() }.isFailure) {
      check(process.isAlive && System.nanoTime() < deadline) { "kamailio did not start: " + File(dir, "kamailio.log").readText() }
      Thread.sleep(50)
    }
    process
  }

  private fun resource(name: String) = File(dir, name).also { file ->
    if (!file.exists()) javaClass.getResourceAsStream("/sip/$name")!!.use { file.outputStream().use(it::copyTo) }
  }.path

  /** A module as the app's JavaScript side has it, with the onSipState states it has seen. */
  class Js {
    val states: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val host: ModuleHost = JsSide.start { _, body -> states.add(body["state"] as String) }

    init {
      // A far end that an earlier test left waiting would hold its port.
      sipps.onEach { it.destroy() }.onEach { it.waitFor() }.clear()
    }

    fun call(name: String, vararg args: Any?): Any? = JsSide.await(host.call(name, args.toList()))

    fun register(username: String, password: String = "secret"): Map<*, *> {
      kamailio
      return call("registerAccount", mapOf("server" to "127.0.0.1", "username" to username, "sipPassword" to password, "from" to username)) as Map<*, *>
    }

    fun awaitState(state: String) = until("$state in $states") { state in states }

    /** A caller dials the line, which then rings. */
    fun ring(user: String): Sipp {
      states.clear()
      return caller("uac_call.xml", user).also { awaitState("incoming") }
    }
  }

  /** Runs the main looper until done, for at most 10 s. */
  fun until(what: String, done: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (!done()) {
      assertTrue("no $what", System.nanoTime() < deadline)
      JsSide.idle()
      Thread.sleep(10)
    }
  }

  /** One SIPp run; `messages` is its trace of what it sent and received, read once it has ended. */
  class Sipp(scenario: String, vararg args: String) {
    private val trace = File.createTempFile("sipp", ".log", dir)
    private val process = ProcessBuilder(
      listOf("sipp", "-nostdin", "-sf", resource(scenario), "-i", "127.0.0.1", "-m", "1", "-trace_msg", "-message_file", trace.path) + args,
    ).directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "sipp.out")).start().also { sipps.add(it) }

    fun await(seconds: Long = 20): Int {
      if (!process.waitFor(seconds, TimeUnit.SECONDS)) process.destroy()
      process.waitFor()
      return process.exitValue()
    }

    val messages: String get() = await().let { trace.readText() }
  }

  /** The far-end phone on UDP 5070, where the proxy sends every number that is not registered. */
  fun farEnd(scenario: String) = Sipp(scenario, "-p", "5070", "-mp", "6000", "-rtp_echo", "-aa", "127.0.0.1").also { Thread.sleep(300) }

  /** A caller, the user `from`, that dials the registered number through the proxy. */
  fun caller(scenario: String, number: String, mediaPort: String = "6100", from: String = "caller") =
    Sipp(scenario, "-t", "t1", "-s", number, "-key", "from_user", from, "-au", "bob", "-ap", "secret", "-mp", mediaPort, "-aa", "127.0.0.1:5060")
}

/*
 * Runs a call's audio. start() sets communication mode, routes output, opens an 8 kHz mono
 * AudioTrack and the first AudioRecord rate that initializes, then starts the zvon-mic thread that
 * turns each 20 ms of capture into a PCMU frame for onFrame. pushInbound decodes PCMU payloads and
 * writes 16-bit samples to the track. stop() ends the loop, releases both devices, restores normal
 * mode and abandons audio focus. The running and muted flags are shared between the caller and the
 * mic thread.
 */
package expo.modules.zvonsip

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log

/**
 * Голосовой тракт звонка: микрофон (AudioRecord) → кодек;
 * декодированная с RTP речь → динамик (AudioTrack). Маршрут earpiece/динамик
 * управляется через AudioDeviceInfo (Android 12+).
 */
class CallAudio(private val context: Context) {
  private var record: AudioRecord? = null
  private var track: AudioTrack? = null
  private var thread: Thread? = null
  /**
   * Volatile because stop() clears it on the caller's thread while the zvon-mic thread loops on it.
   */
  @Volatile private var running = false
  private var focus: AudioFocusRequest? = null
  /**
   * Set by buildRecord before the thread starts; captureLoop derives its decimation factor from
   * it.
   */
  private var captureRate = 8000

  var speaker = false
    private set
  /**
   * Read by the mic thread on every frame; while it is true, frames keep flowing but carry
   * silence.
   */
  @Volatile var muted = false

  /** Кадры 20 мс PCMU для отправки в RTP. */
  var onFrame: ((ByteArray) -> Unit)? = null

  /**
   * Resets only the flags; the route is applied again on the next start() or setSpeaker().
   */
  fun resetFlags() { speaker = false; muted = false }

  @SuppressLint("MissingPermission")
  fun start() {
    // The old loop and devices are released before new ones are built.
    if (running) stop()
    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    applyRoute(am)

    track = buildTrack().also { it?.play() }
    // record may be null if no rate initializes, and captureLoop then sends silence every 20 ms.
    record = buildRecord()?.also { it.startRecording() }
    // Set before the thread starts, or captureLoop would exit at once.
    running = true
    thread = Thread({ captureLoop() }, "zvon-mic").also { it.start() }
  }

  fun stop() {
    running = false
    // Waits at most 300 ms for the loop to notice that running is false.
    thread?.join(300)
    thread = null
    try { record?.stop() } catch (_: Exception) {}
    record?.release()
    record = null
    try { track?.stop() } catch (_: Exception) {}
    track?.release()
    track = null

    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.mode = AudioManager.MODE_NORMAL
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focus?.let(am::abandonAudioFocusRequest)
    focus = null
  }

  fun setSpeaker(enabled: Boolean) {
    speaker = enabled
    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    applyRoute(am)
  }

  /** Входящий RTP payload → декодировать и воспроизвести. */
  fun pushInbound(ulaw: ByteArray) {
    val pcm = SipPcmu.decode(ulaw)
    // Decoding happens first, so a packet that arrives with no track is decoded, dropped and not
    // counted.
    val t = track ?: return
    // Each sample becomes two bytes, low byte first; for example, -2 (0xFFFE) is written as FE FF.
    val bytes = ByteArray(pcm.size * 2)
    for (i in pcm.indices) {
      val v = pcm[i].toInt()
      bytes[i * 2] = (v and 0xff).toByte()
      bytes[i * 2 + 1] = (v shr 8).toByte()
    }
    t.write(bytes, 0, bytes.size)
    inboundPackets++
  }

  /**
   * route and routePortType always match each other and follow the speaker flag, not the device
   * actually applied.
   */
  fun routeSnapshot(): Map<String, Any?> = mapOf(
    "microphone" to (record != null),
    "speaker" to speaker,
    "muted" to muted,
    "route" to if (speaker) "speaker" else "earpiece",
    "routePortType" to if (speaker) "speaker" else "earpiece"
  )

  private fun applyRoute(am: AudioManager) {
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    // Focus is requested once per start/stop cycle, and the request is kept so that stop() can
    // abandon the same object.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus == null) {
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
      val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attrs)
        .build()
      am.requestAudioFocus(req)
      focus = req
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val type =
        if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
      val device = am.availableCommunicationDevices.firstOrNull { it.type == type }
      val ok = device?.let { am.setCommunicationDevice(it) } ?: false
      // If the wanted built-in device is not offered, speaker mode keeps the current device, while
      // earpiece mode clears any override.
      if (device == null && !speaker) am.clearCommunicationDevice()
      Log.i("ZvonSip", "ROUTE speaker=$speaker applied=$ok")
    }
    // Set on every API level, which also covers versions before Android 12, where no communication
    // device is chosen.
    @Suppress("DEPRECATION")
    am.isSpeakerphoneOn = speaker
  }

  private fun buildTrack(): AudioTrack {
    val format = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(8000)
      .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
      .build()
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
    // The buffer is at least 1280 bytes, which is 640 samples or 80 ms at 8 kHz 16-bit.
    val minBuf = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    return AudioTrack.Builder()
      .setAudioAttributes(attrs)
      .setAudioFormat(format)
      .setBufferSizeInBytes(maxOf(minBuf, 1280))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
  }

  @SuppressLint("MissingPermission")
  private fun buildRecord(): AudioRecord? {
    // Пробуем типовые mono PCM rates, а сеть всегда отправляет 8 kHz G.711.
    val rates = intArrayOf(8000, 16000, 48000)
    for (rate in rates) {
      val minBuf = AudioRecord.getMinBufferSize(
        rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      if (minBuf <= 0) continue
      try {
        // rate / 5 bytes is 100 ms of 16-bit mono audio; for example, 16000 / 5 = 3200 bytes =
        // 1600 samples.
        val candidate = AudioRecord(
          MediaRecorder.AudioSource.VOICE_COMMUNICATION,
          rate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          maxOf(minBuf, rate / 5)
        )
        // Construction can succeed without a usable device, so the state is checked and a failed
        // candidate is released before the next rate is tried.
        if (candidate.state == AudioRecord.STATE_INITIALIZED) {
          captureRate = rate
          return candidate
        }
        candidate.release()
      } catch (_: Exception) {
        // Пробуем следующий rate.
      }
    }
    return null
  }

  /** Цикл 20 мс: PCM 8 kHz/16 kHz/48 kHz → mono 8 kHz → кодек → [onFrame]. */
  private fun captureLoop() {
    val rec = record
    // 160 × factor samples is 20 ms at the capture rate: 160 at 8 kHz, 320 at 16 kHz and 960 at 48
    // kHz (factor 6).
    val factor = (captureRate / 8000).coerceAtLeast(1)
    val inputCount = 160 * factor
    val pcm = ShortArray(inputCount)
    while (running) {
      val bytes = if (rec == null) {
        Thread.sleep(20)
        SipPcmu.silence()
      } else {
        val read = rec.read(pcm, 0, inputCount)
        // A failed read returns at once, so the frame's 20 ms are waited out here.
        if (read <= 0) Thread.sleep(20)
        if (muted || read <= 0) SipPcmu.silence()
        else SipPcmu.encode(downsample(pcm, read, factor))
      }
      outboundPackets++
      onFrame?.invoke(bytes)
    }
  }

  /**
   * Averages each group of factor samples into one 8 kHz sample; at 48 kHz, input 0..5 forms
   * out[0]. Output slots past a short read stay zero.
   */
  private fun downsample(input: ShortArray, count: Int, factor: Int): ShortArray {
    val out = ShortArray(160)
    if (factor <= 1) {
      System.arraycopy(input, 0, out, 0, minOf(out.size, count))
      return out
    }
    for (i in out.indices) {
      val start = i * factor
      if (start >= count) break
      var sum = 0
      var n = 0
      for (j in 0 until factor) {
        val index = start + j
        if (index >= count) break
        sum += input[index]
        n++
      }
      out[i] = if (n == 0) 0 else (sum / n).toShort()
    }
    return out
  }

  /**
   * outboundPackets is incremented on the mic thread; neither counter is reset by start() or
   * stop().
   */
  var inboundPackets = 0
  var outboundPackets = 0
}

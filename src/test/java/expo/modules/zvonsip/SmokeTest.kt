package expo.modules.zvonsip

import android.media.AudioRecord
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
  @Test fun app() {
    println("APP " + RuntimeEnvironment.getApplication().javaClass)
    println("MIN " + AudioRecord.getMinBufferSize(8000, 16, 2))
  }
}

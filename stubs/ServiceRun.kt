// The start: plays the Android host's part for HelloService in Robolectric, with the stand-in
// thermometer and backend. Not a test (surefire's default includes skip the name): run it with
// -Dtest=ServiceRun. -D properties: paired (the paired list), name, mac, serial, centiDegrees,
// readingTime, battery, and backend.url; without backend.url it starts a stand-in backend itself.
package stubs

import android.content.Context
import android.content.Intent
import com.example.easy_temp.HelloService
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ServiceRun {

  @Test
  fun run() {
    val mac = System.getProperty("mac", "00:11:22:33:AA:BB")
    val paired = System.getProperty("paired", """[{"deviceId":"1","mac":"$mac","samplingTime":"10"}]""")
    val backend = if (System.getProperty("backend.url") == null) StubBackend(0) else null
    backend?.let { System.setProperty("backend.url", it.url) }
    try {
      storePaired(paired)
      val thermometer = StubThermometer(System.getProperty("name", "easy temp"), mac,
          System.getProperty("serial", "ET0001"), System.getProperty("centiDegrees", "3650").toInt(),
          LocalDateTime.parse(System.getProperty("readingTime", LocalDateTime.now().withNano(0).toString())),
          System.getProperty("battery", "87").toInt())
      startService()
      if (!runMainLooper(20_000) { thermometer.readingsSent > 0 }) println("no reading within 20 s")
      backend?.let { println("backend received: ${it.received}") }
      println("flutter.tempNotSent: ${prefs().getString("flutter.tempNotSent", "")}")
    } finally {
      backend?.let {
        it.stop()
        System.clearProperty("backend.url")
      }
    }
  }
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

// Stores the paired list, given as plain JSON objects, as the app's other side does: a JSON list
// whose items are JSON strings.
fun storePaired(paired: String) {
  val items = JsonParser.parseString(paired).asJsonArray.map { it.toString() }
  prefs().edit().putString("flutter.bleDevices", Gson().toJson(items)).commit()
}

fun startService(): HelloService {
  val app = RuntimeEnvironment.getApplication()
  return Robolectric.buildService(HelloService::class.java, Intent(app, HelloService::class.java)).create().startCommand(0, 1).get()
}

// Runs the main looper in step with the real clock, which the service's timers run on, until done
// holds or the time is up.
fun runMainLooper(timeoutMillis: Long, done: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + timeoutMillis
  while (!done()) {
    if (System.currentTimeMillis() > end) return false
    Thread.sleep(50)
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
  }
  return true
}

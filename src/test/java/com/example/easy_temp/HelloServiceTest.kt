/*
 * Checks HelloService end to end under Robolectric. Each test stores a paired list, builds a
 * StubThermometer that advertises during discovery and answers a GATT connection, then starts the
 * service. It then runs the main looper until the thermometer, the StubBackend or the preferences
 * show the expected effect. JUnit makes a new instance per test, so each test gets its own backend
 * on a free port, and backend.url points the service's HttpClient there. Unsent readings are
 * checked through flutter.tempNotSent, a JSON list of JSON strings.
 */
package com.example.easy_temp

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.google.gson.Gson
import java.net.URI
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubBackend
import stubs.StubThermometer
import stubs.prefs
import stubs.runMainLooper
import stubs.startService
import stubs.storePaired

@RunWith(RobolectricTestRunner::class)
class HelloServiceTest {
  private val mac = "00:11:22:33:AA:BB"
  /**
   * A second paired entry with another mac; after unpairing, it must be all that is left.
   */
  private val otherDevice = """{"deviceId":"2","mac":"00:11:22:33:44:55","samplingTime":"10"}"""
  /**
   * A var because the retry test replaces it with a slow backend on the same port, and stopBackend
   * then stops whichever is current.
   */
  private var backend = StubBackend(0)

  @Before
  fun pointAtBackend() {
    System.setProperty("backend.url", backend.url)
  }

  @After
  fun stopBackend() {
    backend.stop()
    System.clearProperty("backend.url")
  }

  private fun pair(samplingTime: String = "10") =
      storePaired("""[{"deviceId":"1","mac":"$mac","samplingTime":"$samplingTime"},$otherDevice]""")

  /**
   * 3650 centi-degrees is the "36.5" the backend must receive, and 87 is the battery level.
   */
  private fun thermometer(readingTime: LocalDateTime = LocalDateTime.now()) =
      StubThermometer("easy temp", mac, "ET0001", 3650, readingTime, 87)

  // Pairs the thermometer, starts the service and runs it until the thermometer's reading is handled.
  private fun takeReading(samplingTime: String = "10", readingTime: LocalDateTime = LocalDateTime.now(), bonded: Boolean = true): StubThermometer {
    pair(samplingTime)
    val thermometer = thermometer(readingTime)
    // Empties the bonded set that StubThermometer joined, so the device is seen only through
    // discovery.
    if (!bonded) shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
    startService()
    assertTrue(runMainLooper(15_000) { thermometer.readingsSent > 0 })
    return thermometer
  }

  /**
   * single() fails unless the backend got exactly one body.
   */
  private fun sent() = Gson().fromJson(backend.received.single(), Map::class.java)

  /**
   * Passes for any time within a minute either side of now.
   */
  private fun assertNow(time: LocalDateTime) =
      assertTrue(Duration.between(time, LocalDateTime.now()).abs().seconds < 60)

  private fun queued() = prefs().getString("flutter.tempNotSent", "")

  @Test
  fun startsInForegroundAndDiscovers() {
    val app = RuntimeEnvironment.getApplication()
    assertEquals("com.easy_temp", app.packageName)
    val intent = Intent(app, HelloService::class.java)
    val service = Robolectric.buildService(HelloService::class.java, intent).create().get()
    assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
    assertEquals(2001, shadowOf(service).lastForegroundNotificationId)
    assertEquals("my_service", shadowOf(service).lastForegroundNotification.channelId)
    // Sleeps on the real clock, which the service's timers run on, before discovery is expected to
    // have begun.
    Thread.sleep(2500)
    assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
  }

  @Test
  fun connectsOnlyToAPairedThermometer() {
    storePaired("[$otherDevice]")
    val thermometer = thermometer()
    startService()
    // Two advertisements mean the thermometer was seen in more than one scan without a connection
    // while it was unpaired.
    assertTrue(runMainLooper(10_000) { thermometer.advertisements >= 2 })
    assertTrue(shadowOf(thermometer.device).bluetoothGatts.isEmpty())
    pair()
    assertTrue(runMainLooper(10_000) { shadowOf(thermometer.device).bluetoothGatts.isNotEmpty() })
  }

  @Test
  fun setsClockAndSendsReadingWithItsTimeUpTo30DaysOld() {
    val readingTime = LocalDateTime.now().minusDays(30).minusHours(1)
    val clock = takeReading(readingTime = readingTime).clockWritten!!
    // The year is little-endian in bytes 0 and 1, with the low byte masked to unsigned: 0xE8, 0x07
    // gives 232 + 7 * 256 = 2024. The month in byte 2 is zero-based.
    assertNow(LocalDateTime.of((clock[0].toInt() and 0xff) + clock[1] * 256, clock[2] + 1,
        clock[3].toInt(), clock[4].toInt(), clock[5].toInt(), clock[6].toInt()))
    assertEquals(10, clock[7].toInt())
    val t = readingTime
    assertEquals(mapOf("deviceId" to "ET0001", "routerId" to "applicazione", "tempValue" to "36.5",
        "batteryStatus" to "87", "timeStamp" to "${t.year}/${t.monthValue}/${t.dayOfMonth} ${t.hour}:${t.minute}:${t.second}"),
        sent())
  }

  @Test
  fun watchdogLeavesARunningSessionAlone() {
    pair()
    val thermometer = thermometer()
    startService()
    assertTrue(runMainLooper(10_000) { shadowOf(thermometer.device).bluetoothGatts.isNotEmpty() })
    // Moves looper time 20 s ahead at once, and the session already under way must still deliver
    // its reading.
    ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
    assertTrue(runMainLooper(5_000) { backend.received.isNotEmpty() })
    assertEquals("36.5", sent()["tempValue"])
  }

  @Test
  fun endsSessionWhenThePairedEntryHasNoSamplingTime() {
    storePaired("""[{"deviceId":"1","mac":"$mac"}]""")
    val thermometer = thermometer()
    startService()
    assertTrue(runMainLooper(10_000) { thermometer.advertisements >= 2 })
    // A GATT was opened, but the session ends disconnected because the entry has no samplingTime.
    assertFalse(shadowOf(shadowOf(thermometer.device).bluetoothGatts.first()).isConnected)
  }

  @Test
  fun replacesReadingTimeOlderThan30DaysWithPhoneTime() {
    // Thirty-one days and an hour is past the limit, so the phone's time is sent instead.
    takeReading(readingTime = LocalDateTime.now().minusDays(31).minusHours(1))
    assertNow(LocalDateTime.parse(sent()["timeStamp"] as String, DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")))
  }

  @Test
  fun queuesFailedSendAfterEarlierEntries() {
    // With the backend down the send fails, so the reading is appended to the queue.
    backend.stop()
    val earlier = """{"deviceId":"OLD"}"""
    prefs().edit().putString("flutter.tempNotSent", Gson().toJson(listOf(earlier))).commit()
    takeReading()
    val entries = Gson().fromJson(queued(), Array<String>::class.java)
    assertEquals(earlier, entries[0])
    assertEquals("ET0001", Gson().fromJson(entries.single { it != earlier }, Map::class.java)["deviceId"])
  }

  @Test
  fun retriesQueueDroppingEntriesWithoutDeviceId() {
    // Kept so a later backend can listen at the same address the service was pointed at.
    val port = URI(backend.url).port
    backend.stop()
    val kept = listOf("""{"deviceId":"A"}""", """{"deviceId":"B"}""")
    prefs().edit().putString("flutter.tempNotSent", Gson().toJson(listOf("""{"deviceId":""}""") + kept)).commit()
    val service = startService()
    // Any pending message or callback on this handler counts as a scheduled retry.
    val retryScheduled = { service.tempNotSentHandler.hasMessagesOrCallbacks() }
    ShadowLooper.idleMainLooper()
    assertTrue(runMainLooper(5_000, retryScheduled))
    // The entry with an empty deviceId is gone, and the other two stay in order.
    assertEquals(Gson().toJson(kept), queued())
    backend = StubBackend(port, answerAfterMillis = 1000)
    val start = System.currentTimeMillis()
    // Looper time jumps 120 s to fire the retry, while each POST waits 1 s for its answer.
    ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS)
    // The slow backend does not hold the main thread.
    assertTrue(System.currentTimeMillis() - start < 1000)
    assertTrue(runMainLooper(5_000) { backend.received.size == 2 && retryScheduled() })
    assertEquals(kept, backend.received)
    // Entries sent successfully leave the queue, so an empty list remains.
    assertEquals("[]", queued())
  }

  @Test
  fun unpairsAtSamplingTime255AndDisconnects() {
    val thermometer = takeReading(samplingTime = "255")
    // Only the thermometer's entry is removed, and the other is written back in the same string
    // form.
    assertEquals("[$otherDevice]", prefs().getString("flutter.bleDevices", ""))
    assertFalse(shadowOf(shadowOf(thermometer.device).bluetoothGatts.single()).isConnected)
  }

  @Test
  fun removesAnUnbondedThermometerFromThePairedListAtSamplingTime255() {
    takeReading(samplingTime = "255", bonded = false)
    assertEquals("[$otherDevice]", prefs().getString("flutter.bleDevices", ""))
  }
}

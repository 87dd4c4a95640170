package com.example.easy_temp

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelloServiceTest {

  @Test
  fun startsInForegroundAndDiscovers() {
    val app = RuntimeEnvironment.getApplication()
    assertEquals("com.easy_temp", app.packageName)
    val intent = Intent(app, HelloService::class.java)
    val service = Robolectric.buildService(HelloService::class.java, intent).create().get()
    assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
    assertEquals(2001, shadowOf(service).lastForegroundNotificationId)
    assertEquals("my_service", shadowOf(service).lastForegroundNotification.channelId)
    Thread.sleep(2500)
    assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
  }
}

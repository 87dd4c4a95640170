// Stand-in for the easy temp BLE thermometer, on Robolectric's Bluetooth shadows. It is bonded to
// the adapter; while the adapter discovers, it advertises itself (ACTION_FOUND) and the scan ends
// (ACTION_DISCOVERY_FINISHED). On a connection it serves health thermometer 0x1809/0x2A1C, device
// information 0x180A/0x2A25 (its serial), battery 0x180F/0x2A19 and current time 0x1805/0x2A08,
// each with a 0x2902 descriptor, and keeps the clock that is written. Once the temperature
// indications and battery notifications are on, it sends one measurement, then the battery level.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.time.LocalDateTime
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StubThermometer(
  name: String,
  private val mac: String,
  private val serial: String,
  private val centiDegrees: Int,
  private val readingTime: LocalDateTime,
  private val battery: Int,
) {
  private val adapter = BluetoothAdapter.getDefaultAdapter()
  val device: BluetoothDevice = adapter.getRemoteDevice(mac)
  private val main = Handler(Looper.getMainLooper())
  private var gatt: BluetoothGatt? = null
  private lateinit var temperature: BluetoothGattCharacteristic
  private lateinit var level: BluetoothGattCharacteristic
  private var clock: BluetoothGattCharacteristic? = null
  // The 8 bytes the service wrote to the current time characteristic.
  val clockWritten: ByteArray? get() = clock?.value
  var advertisements = 0
    private set
  var readingsSent = 0
    private set

  private val tick = object : Runnable {
    override fun run() {
      if (adapter.isDiscovering) advertise()
      val connected = gatt
      if (connected != null && enabled(temperature, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) &&
          enabled(level, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
        gatt = null
        measure(connected)
      }
      main.postDelayed(this, 100)
    }
  }

  init {
    shadowOf(device).setName(name)
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
    // The service keeps the BluetoothGatt that connectGatt returns: the device answers afterwards.
    shadowOf(device).setGattConnectionInterceptor { connecting -> main.post { connect(connecting) } }
    main.post(tick)
  }

  private fun advertise() {
    val context = RuntimeEnvironment.getApplication()
    advertisements++
    context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    adapter.cancelDiscovery()
    context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
  }

  private fun connect(connecting: BluetoothGatt) {
    temperature = serve(connecting, 0x1809, 0x2A1C, PROPERTY_INDICATE)
    serve(connecting, 0x180A, 0x2A25, PROPERTY_READ).value = serial.toByteArray()
    level = serve(connecting, 0x180F, 0x2A19, PROPERTY_READ or PROPERTY_NOTIFY)
    clock = serve(connecting, 0x1805, 0x2A08, PROPERTY_READ or PROPERTY_WRITE)
    gatt = connecting
    shadowOf(connecting).notifyConnection(mac)
  }

  private fun serve(to: BluetoothGatt, service: Int, characteristic: Int, properties: Int): BluetoothGattCharacteristic {
    val served = BluetoothGattCharacteristic(uuid(characteristic), properties,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
    served.addDescriptor(BluetoothGattDescriptor(uuid(0x2902),
        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    val gattService = BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    gattService.addCharacteristic(served)
    shadowOf(to).addDiscoverableService(gattService)
    return served
  }

  private fun enabled(characteristic: BluetoothGattCharacteristic, value: ByteArray) =
      characteristic.getDescriptor(uuid(0x2902)).value?.contentEquals(value) == true

  // The measurement: flags (a time stamp follows), the temperature in centi-degrees as the
  // mantissa with exponent -2, then year (low, high), zero-based month, day, hour, minute, second.
  private fun measure(connected: BluetoothGatt) {
    val t = readingTime
    val callback = shadowOf(connected).gattCallback
    temperature.value = byteArrayOf(0x02, centiDegrees.toByte(), (centiDegrees shr 8).toByte(), 0, -2,
        t.year.toByte(), (t.year shr 8).toByte(), (t.monthValue - 1).toByte(), t.dayOfMonth.toByte(),
        t.hour.toByte(), t.minute.toByte(), t.second.toByte())
    callback.onCharacteristicChanged(connected, temperature, temperature.value)
    level.value = byteArrayOf(battery.toByte())
    callback.onCharacteristicChanged(connected, level, level.value)
    readingsSent++
  }

  private fun uuid(short: Int) = UUID.fromString("%08x-0000-1000-8000-00805f9b34fb".format(short))
}

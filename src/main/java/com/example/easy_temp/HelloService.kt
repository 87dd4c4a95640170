/*
 * Runs as a foreground service that keeps looking for one stored thermometer over classic
 * Bluetooth discovery, reads one measurement from it over GATT and posts that measurement as JSON
 * to a backend. Control passes in this order: initBluetooth, then startBle and discovery, then the
 * receiver matches a device and cancels discovery, then stopAndConnect, then a chain of GATT
 * callbacks (read serial, write clock, enable battery and temperature updates). A battery update
 * ends the session with a disconnect, and the resulting initBluetooth call goes to sendTemperature
 * because foundDevice is still set. foundDevice, processing and the reading fields are shared by
 * the main looper, timer threads and GATT callback threads. Posts that fail are kept in shared
 * preferences, and a second handler loop on the main looper retries them.
 */
package com.example.easy_temp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.gson.GsonBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Timer
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.schedule
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

class HelloService : Service() {

  private var bluetoothAdapter: BluetoothAdapter? = null
  private var bluetoothLeScanner: BluetoothLeScanner? = null
  private var deviceList = mutableListOf<BluetoothDevice>()
  /**
   * Loaded from the "flutter.bleDevices" preference on every startBle; a discovered device is
   * accepted only if its address matches a stored mac.
   */
  private var pairedDevices = mutableListOf<DeviceBle>()
  /**
   * Stored entry of the device in the current session: its samplingTime is the last byte of the
   * clock write, and a value of "255" makes the battery handler unbond and forget the device.
   */
  private var savedBle: DeviceBle? = null
  /**
   * JSON strings of readings whose post failed, mirrored as a JSON array in the
   * "flutter.tempNotSent" preference.
   */
  private var tempNotSentList = mutableListOf<String>()
  /**
   * Non-null means a session has a device: initBluetooth then sends instead of scanning, and the
   * receiver ignores further matches.
   */
  private var foundDevice: BluetoothDevice? = null
  private var scanning = false
  private val SCAN_PERIOD: Long = 10000


  public lateinit var mainHandler: Handler
  public lateinit var tempNotSentHandler: Handler
  private var bluetoothGatt: BluetoothGatt? = null
  private var tickCounter = 0
  private var donotif = true
  /**
   * True from a device match until a GATT step fails; while true, the watchdog does not restart
   * the cycle.
   */
  private var processing = false
  private val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
  /**
   * startBle resets these four to 0.0, " ", "" and 0 before every scan; GATT callbacks fill them,
   * and a timestamp of " " tells sendTemperature that no device time arrived.
   */
  private var tempValue = 2.3
  private var timeStamp = "2021/07/28 11:45:00"
  private var batteryValue = 20
  private var serialNumber: String = "BRG11900000002"
  private var httpService = HttpService()
  /**
   * Replaced in onServicesDiscovered only when the matching service exists; until then they carry
   * random UUIDs and no properties.
   */
  private var basCha: BluetoothGattCharacteristic = BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0)
  private var htsCha: BluetoothGattCharacteristic = BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0)
  private var ctsCha: BluetoothGattCharacteristic = BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0)
  /**
   * Opened in onCreate on the "FlutterSharedPreferences" file; the single editor is reused for
   * every write.
   */
  private lateinit var mPrefs: SharedPreferences
  private lateinit var mprefEditor: SharedPreferences.Editor

  private val checkDiscoveringTask = object : Runnable {
    override fun run() {
      // This runs every 20 s as a watchdog that restarts the scan-and-send cycle whenever
      // discovery is idle and no device session is in progress.
      if (bluetoothAdapter?.isDiscovering != true && !processing) {
        initBluetooth()
      }
      // Reschedules itself, so the loop runs until onDestroy removes all callbacks from this
      // handler.
      mainHandler.postDelayed(this, 20000)
    }
  }

  private val tempNotSentTask = object : Runnable {
    override fun run() {
      println("CHECK NOT SENT")
      // While entries are pending, sendTempNotSent reschedules this task itself, after posting them
      // on a thread of its own so the main looper is not held. Otherwise it checks again in 2 minutes.
      if (tempNotSentList.size > 0) {
        thread { sendTempNotSent() }
      } else {
        tempNotSentHandler.postDelayed(this, 120000)
      }
    }
  }

  /**
   * Must run before onStartCommand because both handlers are lateinit and the receiver has to be
   * registered before any discovery starts.
   */
  override fun onCreate() {
    val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    registerReceiver(receiver, filter)
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
    mPrefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
    mprefEditor = mPrefs.edit()
    mainHandler = Handler(Looper.getMainLooper())
    tempNotSentHandler = Handler(Looper.getMainLooper())

  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

    // Before Android O there are no notification channels, so the builder takes no id there.
    val NOTIFICATION_CHANNEL_ID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channelId = "my_service"
      val channelName = "My Background Service"
      createNotificationChannel(channelId, channelName)
    } else ""

    // These posts run only after this method returns, since it also runs on the main looper; so
    // getNotSentList below has already loaded the pending list before tempNotSentTask first checks
    // it.
    mainHandler.post(checkDiscoveringTask)
    tempNotSentHandler.post(tempNotSentTask)


    val notification: Notification =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, NOTIFICATION_CHANNEL_ID) else Notification.Builder(this))
                    .setContentTitle("title")
                    .setContentText("text")
                    .build()
    // Going foreground with id 2001 lets the service keep scanning with no visible activity.
    startForeground(2001, notification)

    getNotSentList()

    initBluetooth()
    // START_STICKY asks the system to recreate the service after it is killed, which calls
    // onStartCommand again and restarts both loops.
    return START_STICKY
  }

  override fun onBind(intent: Intent): IBinder? {
    return null
  }

  /**
   * Importance NONE keeps the channel silent; the id is returned so the caller can pass it
   * straight to the builder.
   */
  private fun createNotificationChannel(channelId: String, channelName: String): String {
    val chan = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_NONE)
    chan.lightColor = Color.BLUE
    chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    val service = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    service.createNotificationChannel(chan)
    return channelId
  }

  /**
   * Both exits of a session come back here: with foundDevice still set it sends the collected
   * reading, otherwise it starts a new scan.
   */
  private fun initBluetooth() {
    if (foundDevice != null) {
      sendTemperature()
    } else {
      startBle()
    }
  }

  /**
   * Returns early while discovery runs, so a watchdog tick during a scan changes nothing.
   */
  private fun startBle() {
    if (bluetoothAdapter?.isDiscovering == true) {
      return
    }
    foundDevice = null
    savedBle = null
    processing = false
    tempValue = 0.0
    serialNumber = ""
    timeStamp = " "
    batteryValue = 0
    getPairedDevices()
    // Discovery starts 2 s later on a separate non-daemon timer thread, after the paired list has
    // been reloaded.
    Timer("SettingUp", false).schedule(2000) {
      if (bluetoothAdapter?.isDiscovering != true) {
        bluetoothAdapter?.startDiscovery()
      }
    }
  }

  private fun sendTemperature() {
    val formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
    val current = LocalDateTime.now().format(formatter)
    if (timeStamp != " ") {
      val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
      val readingDate = format.parse(timeStamp)
      val currentDate = format.parse(current)
      // As an example of the rule below, a reading 31 days and 1 hour old converts to 31 days and
      // is replaced, while one 30 days and 23 hours old truncates to 30 and is kept.
      val diff: Long = currentDate!!.time - readingDate!!.time
      // A gap of 30 whole days or less keeps the device timestamp, and a longer gap replaces it
      // with the phone's current time.
      val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
      if (days > 30) {
        timeStamp = current
      }
    } else {
      timeStamp = current
    }
    // Every value, including the numbers, is sent as a JSON string, and routerId is fixed.
    val temp = Json.parseToJsonElement("{\"deviceId\":\"${serialNumber}\",\"routerId\":\"applicazione\",\"tempValue\":\"${tempValue}\",\"batteryStatus\":\"${batteryValue}\",\"timeStamp\":\"${timeStamp}\"}")
    // foundDevice is cleared before the post so the same reading is not sent twice. A failed post
    // queues the JSON for retry instead of dropping it.
    if (foundDevice != null) {
      foundDevice = null
      // Blocks the calling thread, a GATT callback thread or the main looper, until the post
      // completes or throws.
      runBlocking {
        try {
          val resp = HttpService().ktorHttpClient.post<HttpResponse>("https://staging.easytemp.example/backend/temperatures/singleSend") {
            headers {
              append(HttpHeaders.ContentType, "application/json")
            }
            body = temp
          }
          println(resp)
        } catch (e: Exception) {
          saveInNotSentList(temp)
        }
      }
    }
    // Resets the session fields and starts the next scan whether or not the post succeeded.
    startBle()
  }



  /**
   * Runs on a timer thread 1 s after discovery finishes. autoConnect is true, so Android connects
   * once the device is reachable; if foundDevice is null, the safe call sets bluetoothGatt to null
   * and no connection is made.
   */
  internal fun stopAndConnect() {
    try {
      if (foundDevice == null || foundDevice?.name != null) {
        bluetoothGatt = foundDevice?.connectGatt(this, true, bluetoothGattCallback)
      } else {
        bluetoothGatt?.disconnect()
        initBluetooth()
      }
    } catch (e: Exception) {
      bluetoothGatt?.disconnect()
      initBluetooth()
    }
  }

  /**
   * When discovery is cancelled after a match, the system sends ACTION_DISCOVERY_FINISHED, which
   * then leads to stopAndConnect. A scan that ends with no match calls initBluetooth and starts
   * the next scan at once, so scans run back to back.
   */
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val action: String? = intent.action
      if (BluetoothDevice.ACTION_FOUND == action) {
        try {
          val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
          if ((device?.name == "easy temp" || device?.name == "tester") && foundDevice == null) {

            // A name match whose address is not in the stored list leaves foundDevice null, so
            // discovery continues.
            savedBle = pairedDevices.find { it.mac == device?.address }

            if (savedBle != null) {
              foundDevice = device
              processing = true
              bluetoothAdapter?.cancelDiscovery()
            }
          }
        } catch (ex: Exception) {
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
        try {
          if (foundDevice != null) {
            Timer("SettingUp", false).schedule(1000) {
              stopAndConnect()
            }
          } else {
            // Device not found; check again in the service
            initBluetooth()
          }
        } catch (ex: Exception) {
        }
      }
    }
  }

  /**
   * Each step of the session is started by the callback for the previous one. A disconnect at any
   * point returns control to initBluetooth.
   */
  private val bluetoothGattCallback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        bluetoothGatt?.discoverServices()
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // foundDevice is still set here, so initBluetooth sends whatever readings were collected,
        // even after a failed session.
        gatt?.close()
        initBluetooth()
      }
    }

    // Only the read of the information characteristic moves the session forward; if that service
    // or characteristic is missing, no later step starts.
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
      try {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          getSupportedGattServices()
          val healthService = gatt?.getService(UUID.fromString("00001809-0000-1000-8000-00805f9b34fb"))
          val infoService = gatt?.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"))
          val batteryService = gatt?.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"))
          val cts = gatt?.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"))

          var infoCha: BluetoothGattCharacteristic? = null

          if (healthService != null) {
            htsCha = healthService.getCharacteristic(UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb"))
          }

          if (batteryService != null) {
            basCha = batteryService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))
          }

          if (cts != null) {
            ctsCha = cts.getCharacteristic(UUID.fromString("00002a08-0000-1000-8000-00805f9b34fb"))
          }

          if (infoService != null) {
            infoCha = infoService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"))
          }

          if (infoCha != null) {
            bluetoothGatt?.readCharacteristic(infoCha)
          }
        } else {
          // Clearing processing lets the next watchdog tick call initBluetooth, which sends
          // because foundDevice remains set.
          processing = false
        }
      } catch (ex: Exception) {
        gatt?.close()
        initBluetooth()
      }
    }

    // The only read this service issues is the information characteristic, so a successful value
    // is stored as the serial number.
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      try {
        when (status) {
          BluetoothGatt.GATT_SUCCESS -> {
            serialNumber = characteristic.getStringValue(0)

            if (ctsCha != null) {
              val calendar = Calendar.getInstance()
              val year = calendar[Calendar.YEAR]
              val month = calendar[Calendar.MONTH]
              val day = calendar[Calendar.DAY_OF_MONTH]
              val hour = calendar[Calendar.HOUR_OF_DAY]
              val minute = calendar[Calendar.MINUTE]
              val second = calendar[Calendar.SECOND]

              // The year goes in as low byte then high byte. For example, 2021 gives 0xE5 and
              // 0x07, because 2021/256 = 7. Calendar.MONTH is zero-based and is sent without the
              // +1, which matches how byte 7 is decoded on read. The last byte is the saved
              // sampling time, and this throws if savedBle or its samplingTime is null, which ends the
              // session.
              val cal = byteArrayOf(year.toByte(), (year/256).toByte(), month.toByte(), day.toByte(), hour.toByte(), minute.toByte(), second.toByte(), savedBle!!.samplingTime!!.toInt().toByte())

              ctsCha.value = cal
              // Completion arrives in onCharacteristicWrite, which carries on to the notification
              // setup.
              gatt.writeCharacteristic(ctsCha)
            }
          }
          else -> {
            processing = false
          }
        }
      } catch (ex: Exception) {
        gatt.disconnect()
      }
    }

    // Battery notifications are enabled first and temperature indications 500 ms later, because
    // Android GATT handles one outstanding operation at a time and a second descriptor write
    // issued at once would be refused.
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      try {
        when (status) {
          BluetoothGatt.GATT_SUCCESS -> {
            if (characteristic.uuid.toString() == "00002a08-0000-1000-8000-00805f9b34fb") {
              if (basCha != null) {
                setCharacteristicNotification(basCha, true)
              }
              Timer().schedule(500) {
                if (htsCha != null) {
                  setCharacteristicNotification(htsCha, true)
                }
              }
            }
          }
          else -> {
            // Disconnecting leads through onConnectionStateChange to a send with the readings
            // gathered so far.
            gatt.disconnect()
          }
        }
      } catch (ex: Exception) {
      }
    }

    // The temperature value is bytes 1 and 2, low byte first, in hundredths. For example, 0x6E and
    // 0x0E give 110 + 14*256 = 3694, which is 36.94. The date in bytes 5 to 11 has its month
    // raised by 1 and is built without zero padding.
    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic) {
      super.onCharacteristicChanged(gatt, characteristic)


      try {
        if (characteristic.uuid.toString() == "00002a1c-0000-1000-8000-00805f9b34fb") {
          //  Decode Temperature
          tempValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1).toDouble().plus(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2).times(256)).times(0.01)
          //  Decode Date
          val year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5).plus(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6).times(256)).toString()
          val month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7).plus(1).toString()
          val day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8).toString()
          val hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9).toString()
          val minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10).toString()
          val seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11).toString()
          timeStamp = "$year/$month/$day $hour:$minutes:$seconds"
        }
      } catch (exception: Exception) {
      }

      try {
        // A battery update ends the session, so the temperature reading is included only if its
        // indication arrived first; otherwise tempValue is still the 0.0 set by startBle.
        if (characteristic.uuid.toString() == "00002a19-0000-1000-8000-00805f9b34fb") {
          //  Decode Battery
          batteryValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
          if (savedBle!!.samplingTime == "255") {
            deleteBonding()
          }
          gatt?.disconnect()
        }
      } catch (exception: Exception) {
      }
    }
  }


  /**
   * Returns null when no GATT connection has been made.
   */
  fun getSupportedGattServices(): List<BluetoothGattService>? {
    return bluetoothGatt?.services
  }

  /**
   * Enables the update locally, then writes the 0x2902 client configuration descriptor. The device
   * receives indications for the temperature characteristic and notifications for the battery
   * characteristic. A refused write disconnects, which ends the session.
   */
  fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean) {
    if (bluetoothGatt == null) return
    bluetoothGatt!!.setCharacteristicNotification(characteristic, enabled)

    val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))

    if (characteristic.uuid.toString() == "00002a1c-0000-1000-8000-00805f9b34fb") {
      descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
    } else if (characteristic.uuid.toString() == "00002a19-0000-1000-8000-00805f9b34fb") {
      descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    }
    val result = bluetoothGatt!!.writeDescriptor(descriptor)

    if (!result) {
      bluetoothGatt!!.disconnect()
    }
  }

  /**
   * An empty or unparsable preference throws inside the try, so the in-memory list stays as it
   * was.
   */
  private  fun getNotSentList() {
    val list = mPrefs.getString("flutter.tempNotSent", "")
    var gson = GsonBuilder().create()

    try {
      tempNotSentList = gson.fromJson(list, Array<String>::class.java).toMutableList()
    } catch (exception: Exception) {
    }
  }

  /**
   * Shares the service's lock with sendTempNotSent. It reloads the list from preferences before
   * appending, so the stored copy, not the in-memory one, is the base; apply writes
   * asynchronously.
   */
  @Synchronized
  private fun saveInNotSentList(temp: JsonElement) {
    val list: String? = mPrefs.getString("flutter.tempNotSent", "")
    var gson = GsonBuilder().create()

    try {
      if (list != "" && list != "[]") {
        tempNotSentList = gson.fromJson(list, Array<String>::class.java).toMutableList()
      } else {
        tempNotSentList = mutableListOf()
      }
      tempNotSentList.add(temp.toString())
      val s: String = gson.toJson(tempNotSentList)
      mprefEditor.putString("flutter.tempNotSent", s)
      mprefEditor.apply()
    } catch (exception: Exception) {
    }
  }

  /**
   * Devices are stored as quoted JSON strings inside an array, and the replacements unwrap them.
   * For example, "{\"mac\":\"A\"}" becomes {"mac":"A"} so Gson can read DeviceBle objects. If
   * parsing fails, the list stays empty and no device can match.
   */
  private  fun getPairedDevices() {
    val deviceBles = mPrefs.getString("flutter.bleDevices", "")
    var s = deviceBles.toString()
    s = s.replace("\"{", "{");
    s = s.replace("}\"", "}");
    s = s.replace("\\\"", "\"");
    pairedDevices = mutableListOf()

    val gson = GsonBuilder().create()
    try {
      pairedDevices = gson.fromJson(s, Array<DeviceBle>::class.java).toMutableList()
    } catch (exception: Exception) { }
  }

  /**
   * removeBond is not public API, so it is called through reflection; a failure on any bonded
   * device is ignored.
   */
  private fun deleteBonding() {
    val bondedDevices = BluetoothAdapter.getDefaultAdapter().bondedDevices
    bondedDevices.forEach {
      try {
        if (it.address == savedBle!!.mac) {
          val removeBond = it.javaClass.getMethod("removeBond")
          removeBond.invoke(it)
        }
      } catch (exception: Exception) {
      }
    }
    // The stored entry is removed once, whether or not the device is bonded.
    try {
      // indexOfLast returns -1 when no entry has this deviceId; removeAt then throws, and the
      // stored list is left unchanged.
      val index = pairedDevices.indexOfLast { device -> device.deviceId == savedBle!!.deviceId }
      pairedDevices.removeAt(index)
      val deviceStr = GsonBuilder().create().toJson(pairedDevices)
      mprefEditor.putString("flutter.bleDevices", deviceStr)
      mprefEditor.apply()

    } catch (exception: Exception) {
    }
  }

  /**
   * Runs on its own thread while holding the same lock as saveInNotSentList. It iterates over a
   * copy so that entries can be removed from tempNotSentList inside the loop.
   */
  @Synchronized
  private fun sendTempNotSent() {
    var gson = GsonBuilder().create()
    val list = mutableListOf<String>()
    list.addAll(0, tempNotSentList)
    list.forEach {
      val entry = Json.parseToJsonElement(it)
      runBlocking {
        try {
          HttpService().ktorHttpClient.post<HttpResponse>("https://staging.easytemp.example/backend/temperatures/singleSend") {
            headers {
              append(HttpHeaders.ContentType, "application/json")
            }
            body = entry
          }
          tempNotSentList.remove(it)
        } catch (exception: Exception) {
          println("notSent")
          // Entries without a deviceId are dropped instead of retried
          if (entry.jsonObject["deviceId"].toString().replace("\"", "") == "") {
            tempNotSentList.remove(it)
          } else {
            println("notSent")
          }
        }
      }
    }
    val s: String = gson.toJson(tempNotSentList)
    mprefEditor.putString("flutter.tempNotSent", s)
    mprefEditor.apply()
    // Posting here, rather than in tempNotSentTask, means the next check starts 2 minutes after
    // this pass ends, however long the posts took.
    tempNotSentHandler.postDelayed(tempNotSentTask, 120000)
  }

  /**
   * Stops both handler loops and the receiver first, so no new scan or retry starts while
   * discovery is cancelled and the GATT connection is closed.
   */
  override fun onDestroy() {
    super.onDestroy()
    mainHandler.removeCallbacksAndMessages(null)
    tempNotSentHandler.removeCallbacksAndMessages(null)
    unregisterReceiver(receiver)
    bluetoothAdapter?.cancelDiscovery()
    bluetoothGatt?.close()
  }

}

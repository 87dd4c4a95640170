package com.example.easy_temp

// A paired thermometer as the app stores it in the flutter.bleDevices preference.
data class DeviceBle(val deviceId: String?, val mac: String?, val samplingTime: String?)

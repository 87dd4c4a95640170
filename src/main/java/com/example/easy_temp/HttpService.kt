package com.example.easy_temp

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.http.Url

class HttpService {
  // The system property backend.url, when set, sends every request to its scheme, host and port,
  // keeping the request's own path.
  val ktorHttpClient = HttpClient(Android) {
    install(JsonFeature) {
      serializer = KotlinxSerializer()
    }
    // The property is read only while this client is built, so setting it later does not move a
    // client that already exists.
    System.getProperty("backend.url")?.let { Url(it) }?.let { backend ->
      defaultRequest {
        url.protocol = backend.protocol
        url.host = backend.host
        url.port = backend.port
      }
    }
  }
}

// Stand-in for the temperature backend, which can't be reached from here: an HTTP server on the
// JDK's com.sun.net.httpserver that takes the service's POSTs to /backend/temperatures/singleSend,
// prints each JSON body on a line of its own, keeps them in `received` and answers 200, after
// answerAfterMillis for a slow backend; anything else gets 404. Run it with `main` (the port is its
// first argument) or from code on port 0 for a free one.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StubBackend(port: Int, private val answerAfterMillis: Long = 0) {
  val received = CopyOnWriteArrayList<String>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val url get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val taken = exchange.requestMethod == "POST" &&
          exchange.requestURI.path == "/backend/temperatures/singleSend"
      if (taken) {
        val body = exchange.requestBody.readBytes().decodeToString()
        println(body)
        received.add(body)
        Thread.sleep(answerAfterMillis)
      }
      exchange.sendResponseHeaders(if (taken) 200 else 404, -1)
      exchange.close()
    }
    server.start()
  }

  fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
  val backend = StubBackend(args.firstOrNull()?.toInt() ?: 8080)
  println("stand-in backend on ${backend.url}")
}

/*
 * Stand-in for the FCM send endpoint, a Google server that can't be had here: a small HTTP server
 * on this machine that accepts the app's POST /fcm/send, prints what came and keeps it. Runs point
 * RetrofitInstance at it with the system property fcm.base_url (http://localhost:<port>/).
 * `java ... org.syrovik.stubs.FcmReceiver [port]` runs it alone.
 */
package org.syrovik.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class FcmReceiver private constructor(port: Int) {

    /** The bodies received, oldest first. */
    val received = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/fcm/send") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            received.add(body)
            println("FCM receiver: ${exchange.requestMethod} ${exchange.requestURI} $body")
            val answer = """{"success":1,"failure":0}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    companion object {
        private val running = HashMap<Int, FcmReceiver>()

        /** The receiver on [port], started on first use. */
        @JvmStatic
        @Synchronized
        fun on(port: Int): FcmReceiver = running.getOrPut(port) { FcmReceiver(port) }

        @JvmStatic
        fun main(args: Array<String>) {
            on(args.firstOrNull()?.toInt() ?: 8765)
            println("FCM receiver listening on http://localhost:${args.firstOrNull() ?: 8765}/fcm/send")
        }
    }
}

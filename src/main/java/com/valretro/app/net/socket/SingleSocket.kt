/*
 * Holds one shared socket.io client for the app. It is built and connected on the first
 * getInstance call, and aims at the server named in a system property, or else a fixed origin.
 */
package com.valretro.app.net.socket

import com.valretro.app.net.RClient
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.Polling

/** The app's one socket.io connection to the server, opened when first asked for. */
class SingleSocket private constructor() {
    @JvmField
    val socket: Socket

    init {
        // An empty or absent property falls back to ORIGIN.
        val origin = System.getProperty(RClient.SERVER_SETTING)?.takeIf { it.isNotEmpty() } ?: ORIGIN
        val options = IO.Options()
        options.transports = arrayOf(Polling.NAME)
        // Its HTTP requests go through the app's shared RClient client.
        options.callFactory = RClient.client
        socket = IO.socket(origin, options)
        socket.connect()
    }

    fun getSocket(): Socket = socket

    companion object {
        private const val ORIGIN = "https://api.example"
        private var instance: SingleSocket? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): SingleSocket {
            if (instance == null) instance = SingleSocket()
            return instance!!
        }
    }
}

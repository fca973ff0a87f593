/*
 * Starts a stub parent server once per test JVM. url is lazy, so the first read picks a free port,
 * launches stubs/ParentServer.java as a separate java process with a temp folder holding two fake
 * APK files, and waits until the port accepts connections. call sends a request to a path and
 * returns the answer's body.
 */
package com.eldevan.phoneos

import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files

/** Runs stubs/ParentServer.java once for the tests, on a free port, with the two store APKs. */
object Stub {
    val apks: File = Files.createTempDirectory("apks").toFile().apply {
        for (p in listOf("com.eldevan.store", "com.eldevan.talk")) File(this, "$p.apk").writeText("APK of $p")
    }
    val url: String by lazy {
        // The socket is closed at once, leaving the port for the server process to bind.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("java", "stubs/ParentServer.java", "$port", apks.path)
            .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("localhost", port).close() }.isFailure) {
            // Waiting fails after 60 seconds, or as soon as the server process has died.
            check(System.currentTimeMillis() < deadline && server.isAlive) { "stub server did not start" }
            Thread.sleep(200)
        }
        "http://localhost:$port"
    }

    fun call(path: String, body: JSONObject? = null): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        // An error status returns the error body instead of throwing, so tests can inspect it.
        // Without a body the request is a plain GET.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
    }
}

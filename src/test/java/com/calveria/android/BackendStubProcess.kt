/*
 * Starts the test backend in a child JVM and reads its address from the first line it prints.
 * After that, a daemon thread drains the rest of its output into a queue that tests poll. Port 0
 * lets the server take any free port, which is why the URL has to come from that output. Error
 * output is merged into the same stream, so a startup failure shows up in the first line.
 */
package com.calveria.android

import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs stubs/BackendStub.java on a free port for SITE_ID and SECRET_KEY, and collects what it
 * prints.
 */
class BackendStubProcess : Closeable {

    private val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("backend.stub.classpath"),
            "stubs/BackendStub.java", "0", "stubs/fp-data-configs.json", SITE_ID, SECRET_KEY)
            .redirectErrorStream(true)
            .start()
    private val output = process.inputStream.bufferedReader()
    private val lines = LinkedBlockingQueue<String>()

    /**
     * readLine blocks until the backend prints or exits; if that line holds no http address, the
     * constructor throws.
     */
    val url: String = output.readLine().let { first ->
        Regex("http://\\S+").find(first ?: "")?.value ?: error("the stub did not start: $first")
    }

    init {
        // Property initialisers and init run in order, so this thread starts after url has taken
        // the first line, and the queue holds only later lines.
        thread(isDaemon = true) { output.forEachLine { lines.put(it) } }
    }

    /**
     * The next line the stub prints that starts with prefix, or null after 10 s without one.
     */
    fun awaitLine(prefix: String): String? {
        while (true) {
            // Lines with other prefixes are consumed and lost, so they can't be awaited
            // afterwards.
            val line = lines.poll(10, TimeUnit.SECONDS) ?: return null
            if (line.startsWith(prefix)) {
                return line
            }
        }
    }

    override fun close() {
        process.destroy()
    }

    companion object {
        const val SITE_ID = "site-test"
        const val SECRET_KEY = "secret-test"
    }
}

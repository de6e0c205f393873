// The stand-in messenger server used by tests and local runs: the command-line start.
// Usage: main [port] (default 8080); -Dmessenger.app.version=N sets what /api/app-version answers.
package messenger.stub

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stand-in messenger server at ${server.baseUrl} (socket ${server.wsUrl})")
    Thread.currentThread().join()
}

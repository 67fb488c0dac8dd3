package backend

/**
 * Starts the stand-in backend for a person: `--port N` (default 8080); every other
 * `--name value...` runs the console command `name value...` before serving (for example
 * `--app-version 46`). Then each line typed on standard input runs as a console command.
 */
fun main(args: Array<String>) {
    val backend = Backend()
    var port = 8080
    val options = mutableListOf<MutableList<String>>()
    for (arg in args) {
        if (arg.startsWith("--")) options += mutableListOf(arg.removePrefix("--")) else options.lastOrNull()?.add(arg)
    }
    for (option in options) {
        if (option[0] == "port") port = option.getOrNull(1)?.toIntOrNull() ?: port
        else println(backend.runCommand(option.joinToString(" ")))
    }
    println("Stand-in backend on ${backend.start(port)} (point the app at it with -Dbackend.baseUrl=...)")
    while (true) {
        val line = readLine() ?: break
        if (line.isNotBlank()) println(backend.runCommand(line))
    }
    // Standard input closed (started in the background): keep serving.
    Thread.currentThread().join()
}

package com.tt.ug.luckycat.game

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the library's network requests off the main thread.
 */
object TaskExecutor {

    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "luckycat-task").apply { isDaemon = true }
    }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}

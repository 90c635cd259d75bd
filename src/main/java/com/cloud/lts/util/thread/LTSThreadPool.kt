package com.cloud.lts.util.thread

import com.cloud.lts.util.log.CommonLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One background thread that runs its tasks in the order they were handed in. A task that throws
 * is logged and the thread goes on with the next.
 */
class LTSThreadPool private constructor(private val name: String) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }

    fun prepareExecute(task: Runnable) {
        executor.execute {
            try {
                task.run()
            } catch (e: Exception) {
                CommonLog.warning(TAG, "$name task failed: $e")
            }
        }
    }

    companion object {
        private const val TAG = "LTSThreadPool"
        private val cacheThread = LTSThreadPool("LTS-cache")
        private val reportThread = LTSThreadPool("LTS-report")

        val defaultMessageThread = LTSThreadPool("LTS-message")

        fun getCacheThread(): LTSThreadPool = cacheThread

        fun getReportThread(): LTSThreadPool = reportThread
    }
}

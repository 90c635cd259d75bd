/*
 * Runs a repeating timer that asks baseInstance to report all cached logs at the configured
 * interval. start schedules this task on its own Timer, updateConfig swaps the config that each
 * run reads, and stop cancels the timer and clears it, after which start does nothing.
 */
package com.cloud.lts.report.task

import com.cloud.lts.UserConfig
import com.cloud.lts.logrecord.IBaseInstance
import com.cloud.lts.report.LogReportType
import com.cloud.lts.util.log.CommonLog
import java.util.Timer
import java.util.TimerTask

/**
 * Task for report all cached data with interval
 *
 *
 */
internal class LogReportTimerTask(private val baseInstance: IBaseInstance?, @Volatile private var userConfig: UserConfig) : TimerTask() {

    companion object {
        private const val TAG = "LogReportTimerTask"
    }

    private var timer: Timer? = Timer()

    override fun run() {
        CommonLog.info(TAG, "report timer is triggering")
        // With a null baseInstance, each tick only logs.
        baseInstance?.reportCachedLogs(userConfig, LogReportType.SCHEDULED_TIMER)
    }

    fun start() {
        // timeInterval is in seconds; for example, 30 gives a first run after 30000 ms and then
        // one every 30000 ms.
        val period = userConfig.timeInterval * 1000L
        timer?.schedule(this, period, period)
        CommonLog.info(TAG, "report timer did schedule a time")
    }

    fun isNeedRefresh(scheduledTime: Long): Boolean {
        // A timeInterval of -1 never asks for a refresh; any other value that differs from
        // scheduledTime does.
        return userConfig.timeInterval != -1L && userConfig.timeInterval != scheduledTime
    }

    @Synchronized
    fun updateConfig(userConfig: UserConfig) {
        this.userConfig = userConfig
    }

    fun stop() {
        timer?.cancel()
        timer?.purge()
        timer = null
        CommonLog.info(TAG, "timer was already stop")
    }
}

/*
 * Implements IBaseInstance by queueing log work on LTSThreadPool threads and relaying events over
 * the default EventBus. Clearing and writing run on the cache thread, and reporting runs on the
 * report thread. Each call only enqueues a task, so the caller returns before the work is done.
 * postMessage and addListener are synchronized on this instance.
 */
package com.cloud.lts.logrecord

import com.cloud.lts.UserConfig
import com.cloud.lts.report.LogReportType
import com.cloud.lts.report.task.LogClearTask
import com.cloud.lts.report.task.LogRecordTask
import com.cloud.lts.report.task.LogReportTask
import com.cloud.lts.util.log.CommonLog
import com.cloud.lts.util.thread.LTSThreadPool

import java.util.HashMap

import org.greenrobot.eventbus.EventBus

internal class HwAnalyticsInstanceImpl : IBaseInstance {

    companion object {

        private const val TAG = "HwAnalyticsInstanceImpl"

    }

    private var eventBus: EventBus = EventBus.getDefault()

    override fun clearCachedData() {
        LTSThreadPool
            .getCacheThread()
            .prepareExecute(LogClearTask())
    }

    override fun <T> writeLog(label: HashMap<String, T>, contents: Array<Any>, userConfig: UserConfig) {
        LTSThreadPool
            .getCacheThread()
            .prepareExecute(LogRecordTask(label, contents, userConfig))
    }

    /**
     * The type is not used, and a null userConfig means no task is queued.
     */
    override fun reportCachedLogs(userConfig: UserConfig?, type: LogReportType) {
        userConfig?.let {
            LTSThreadPool
                .getReportThread()
                .prepareExecute(LogReportTask(it))
        }

    }

    override fun <T> reportSpecifyLog(label: HashMap<String, T>, contents: Array<Any>, userConfig: UserConfig) {
        // splitBeans hands the built entities to this lambda, which queues a report task for them
        // on the report thread.
        LogRecordTask.splitBeans(label, contents, userConfig) { logRecordInfoEntities ->
            LTSThreadPool.getReportThread()
                .prepareExecute(LogReportTask(userConfig, logRecordInfoEntities.toList()))
        }
    }


    /**
     * IBaseInstance覆写
     */
    @Synchronized
    override fun postMessage(event: String) {
        CommonLog.debug(TAG, "will send event $event")
        // EventBus delivers the string to registered subscribers whose handler takes a String.
        eventBus.post(event)
    }

    @Synchronized
    override fun addListener(listener: Any) {
        eventBus.register(listener)
    }


}

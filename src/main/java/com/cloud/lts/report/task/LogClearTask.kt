package com.cloud.lts.report.task

import com.cloud.lts.database.DatabaseUtil

/**
 * Deletes every cached log record.
 */
class LogClearTask : Runnable {
    override fun run() {
        DatabaseUtil.deleteByInfo(ClearAllLogs)
    }
}

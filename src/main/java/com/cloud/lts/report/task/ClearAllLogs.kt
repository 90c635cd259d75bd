package com.cloud.lts.report.task

import com.cloud.lts.database.UserLogDao

/**
 * Deletes every cached log record through the given dao.
 */
internal object ClearAllLogs : (UserLogDao) -> Unit {
    /**
     * Being a function type, it can be passed directly wherever a dao block is expected.
     */
    override fun invoke(dao: UserLogDao) {
        dao.deleteAllData()
    }

}

package com.cloud.lts.policy

import com.cloud.lts.database.MAX_LOG_COUNT
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.util.net.NetWorkUtil

/**
 * Tells whether a report policy fits now. value is the cached row count for MAX_STORAGE_SIZE and
 * the current time in milliseconds for SEND_INTERVAL; the other types ignore it.
 */
object LogPolicyCheck {
    private const val SEND_INTERVAL_MILLIS = 1000L

    fun isFitPolicy(type: PolicyType, value: Long = 0L): Boolean {
        val dataManager = DataManager.singleInstance
        return when (type) {
            // Reporting needs a network and no lock from repeated failures.
            PolicyType.LOG_REPORT -> NetWorkUtil.isNetWorkValid() && !dataManager.isRequestLocked
            PolicyType.NETWORK -> NetWorkUtil.isNetWorkValid()
            PolicyType.MAX_STORAGE_SIZE -> value >= MAX_LOG_COUNT
            // Fits while the last send was less than a second before value.
            PolicyType.SEND_INTERVAL -> value - dataManager.globalInfo.lastSendTimestamp < SEND_INTERVAL_MILLIS
        }
    }
}

/*
 * Stores a batch of log contents with their labels in the local database, then decides whether the
 * cached records should be reported right away. splitBeans checks the labels once and each
 * content, turns the accepted pairs into beans and hands them on in batches capped by
 * cacheThreshold. run inserts through it, counts the cached rows for the configured log group and
 * stream, and checks the storage and send-interval policies to decide whether to call
 * reportCachedLogs.
 */
package com.cloud.lts.report.task

import com.cloud.lts.LTSSDK
import com.cloud.lts.UserConfig
import com.cloud.lts.bean.DatabaseBean
import com.cloud.lts.database.DatabaseUtil
import com.cloud.lts.database.UserLogDao
import com.cloud.lts.policy.LogPolicyCheck
import com.cloud.lts.policy.PolicyType
import com.cloud.lts.report.HiAnalyticsInstanceManager
import com.cloud.lts.report.LogReportType
import com.cloud.lts.util.PolicyUtil
import com.cloud.lts.util.log.CommonLog

/**
 * Task for caching logs in the database and triggering a report when needed
 */
class LogRecordTask<T>(
    private val label: HashMap<String, T>,
    private val contents: Array<Any>,
    private val userConfig: UserConfig) : Runnable {
    companion object {
        private const val TAG = "RecordTask"

        /**
         * Split contents into beans and hand them to block in batches of at most cacheThreshold
         */
        fun <T> splitBeans(
            labels: HashMap<String, T>,
            contents: Array<Any>,
            userConfig: UserConfig, block: (Array<DatabaseBean>) -> Unit) {
            // Empty contents return before the label check, so block is never called.
            if (contents.isEmpty()) {
                return
            }
            try {
                val ensureLabel = PolicyUtil.ensureLabelJsonLegal(labels)
                // When ensureLabelJsonLegal returns null, every content is skipped and nothing is
                // stored.
                ensureLabel?.let {
                    val beans = ArrayList<DatabaseBean>()
                    for (content in contents) {
                        val ensureContent = PolicyUtil.ensureContentJsonLegal(content)
                        // A content rejected by the check is skipped; the others are still stored.
                        val bean =
                            ensureContent?.let { legalContent -> DatabaseUtil.buildDatabaseBean(it, legalContent, userConfig) }
                                ?: continue
                        beans.add(bean)
                        // Example: with a threshold of 3 and 7 legal contents, block gets batches
                        // of 3, 3 and then 1.
                        if (beans.size >= userConfig.cacheThreshold) {
                            block(beans.toTypedArray())
                            beans.clear()
                        }
                    }
                    // Flushes the remainder; when the accepted count is an exact multiple of
                    // cacheThreshold, or nothing was accepted, block gets an empty array.
                    block(beans.toTypedArray())
                }
            } catch (e: Exception) {
                // An exception stops the remaining batches, but batches already handed to block
                // stay stored.
                CommonLog.debug(TAG, "[splitBeans] fail: $e")
            }
        }

    }

    override fun run() {
        insertLog()
        // A null query result counts as zero cached records.
        var count = DatabaseUtil.queryByInfo({ dao: UserLogDao ->
            dao.getCountByInfo(userConfig.logGroupId, userConfig.logStreamId)
        }) ?: 0L
        // The storage policy is checked first, so when it fits the report starts whatever the
        // threshold and interval checks would say.
        when {
            LogPolicyCheck.isFitPolicy(PolicyType.MAX_STORAGE_SIZE, count) -> {
                CommonLog.debug(TAG, "The cached records is more than $count, send now.")
                startReport()
            }
            count < userConfig.cacheThreshold -> {
                CommonLog.debug(TAG, "The cached records is less than ${userConfig.cacheThreshold}")
            }
            // When SEND_INTERVAL fits, this branch only logs; any other count at or above
            // cacheThreshold falls through to else and reports.
            LogPolicyCheck.isFitPolicy(PolicyType.SEND_INTERVAL, System.currentTimeMillis()) -> {
                CommonLog.debug(TAG, "The request sending interval is less than 1 seconds.")
            }
            else -> {
                startReport()
            }
        }
    }

    /**
     * Reports through the instance registered under LTSSDK.INSTANCE_TAG, tagged as RECORD_CACHE.
     */
    private fun startReport() {
        HiAnalyticsInstanceManager.getAnaInstance(LTSSDK.INSTANCE_TAG)
            .reportCachedLogs(userConfig, LogReportType.RECORD_CACHE)
    }

    private fun insertLog() {
        splitBeans(label, contents, userConfig, {
            DatabaseUtil.insertByInfo(*it)
        })
    }
}

/*
 * Uploads cached log records and puts them back in the database whenever they cannot be sent. run
 * checks the log-report policy first; if it does not fit, any records given to the constructor are
 * stored and nothing is sent. Otherwise it takes the given records, or queries pending ones for
 * userConfig, converts them into request bodies and uploads each, recording a request timestamp
 * before every upload. A conversion failure, a failed response or an exception restores the
 * affected records through insertByInfo or insertData.
 */
package com.cloud.lts.report.task

import com.cloud.lts.UserConfig
import com.cloud.lts.bean.DatabaseBean
import com.cloud.lts.bean.RequestBodyData
import com.cloud.lts.database.DatabaseUtil
import com.cloud.lts.database.UserLogDao
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.policy.LogPolicyCheck
import com.cloud.lts.policy.PolicyType
import com.cloud.lts.report.LogReporter
import com.cloud.lts.util.ConvertUtil
import com.cloud.lts.util.JsonHelper
import com.cloud.lts.util.StringUtil
import com.cloud.lts.util.log.CommonLog
import com.cloud.lts.util.log.ErrorLog
import java.net.HttpURLConnection

/**
 * Report task for send request or insert data when something wrong
 *
 */

class LogReportTask(private val userConfig: UserConfig) : Runnable {

    /**
     * Set only by the secondary constructor; when null, run reads pending data from the database
     * instead.
     */
    private var logEvents: List<DatabaseBean>? = null

    constructor(userConfig: UserConfig, logEvents: List<DatabaseBean>?) : this(userConfig) {
        this.logEvents = logEvents
    }

    companion object {
        private const val TAG = "ReportTask"
    }

    override fun run() {
        CommonLog.info(TAG, "report task start")

        // When reporting is not allowed, the network check only picks which reason is logged; both
        // branches then store the passed-in records.
        if (!LogPolicyCheck.isFitPolicy(PolicyType.LOG_REPORT)) {
            when {
                !LogPolicyCheck.isFitPolicy(PolicyType.NETWORK) -> {
                    CommonLog.debug(TAG, "network is Not available")
                }
                else -> {
                    CommonLog.debug(TAG, "request fail counts out range")
                }
            }
            logEvents?.let {
                if (it.isNotEmpty()) {
                    DatabaseUtil.insertByInfo(*it.toTypedArray())
                }
            }
            CommonLog.info(TAG, "report task end")
            return
        }

        // This local val shadows the field, so the null check below smart-casts it for the rest of
        // run.
        val logEvents = logEvents
                ?: DatabaseUtil.queryByInfo({ dao: UserLogDao ->
                    dao.getReportingData(userConfig)
                })

        CommonLog.debug(TAG, "will report ${logEvents?.size} records")

        if (logEvents == null) {
            CommonLog.info(TAG, "report task end")
            return
        }

        logEvents.let {
            if (it.isEmpty()) {
                CommonLog.info(TAG, "report task end")
                return
            }
            // If conversion throws, all records go back to the database and no request is sent.
            val dataList = try {
                ConvertUtil.convertDataToRequestList(it)
            } catch (e: Exception) {
                DatabaseUtil.insertByInfo(*it.toTypedArray())
                CommonLog.warning(TAG, "convert to request data fail: ${e.message}")
                CommonLog.info(TAG, "report task end")
                return
            }
            dataList.forEach { requestInfo ->
                CommonLog.debug(TAG, "reporting: $requestInfo")
                // The timestamp is recorded before each upload, whether or not that upload later
                // succeeds.
                DataManager.singleInstance.recordRequestTimestamp()
                try {
                    LogReporter.uploadRequestData(requestInfo, userConfig) { code, msg ->
                        val message = StringUtil.getJsonValueByKey(msg, "errorMessage")
                        val errorCode = StringUtil.getJsonValueByKey(msg, "errorCode")
                        // Success needs both HTTP 200 and an errorMessage containing "Report
                        // success"; anything else restores only this request's records.
                        if (HttpURLConnection.HTTP_OK == code && message.contains("Report success")) {
                            CommonLog.info(TAG, "Request succeeded, response code: $code, msg: $message")
                        } else {
                            ErrorLog.networkErrorWithCode(message, errorCode)
                            CommonLog.info(TAG, "Request fail, Restore records to the database.")
                            insertData(requestInfo, userConfig)
                        }
                    }
                } catch (e: Exception) {
                    // An exception here restores only this request's records, and the loop goes on
                    // with the next request.
                    CommonLog.info(TAG, "receive exception and Restore records to the database.")
                    insertData(requestInfo, userConfig)
                }
            }
            CommonLog.info(TAG, "report task end")
        }
    }

    /**
     * Rebuilds one bean per content of every log item, with the request's labels serialized again,
     * and inserts each item's beans as one batch.
     */
    private fun insertData(
            requestBodyData: RequestBodyData,
            userConfig: UserConfig) {
        requestBodyData.logItems?.forEach { item ->
            val contents = item.contents
            val logBeans = ArrayList<DatabaseBean>()
            contents.forEach {
                val bean = DatabaseUtil.buildDatabaseBean(JsonHelper.toJson(requestBodyData.labels),
                        JsonHelper.toJson(it), userConfig)
                // The stored time comes from the content's __client_time__ entry; if that value is
                // not a Long, the cast throws.
                bean.time = it["__client_time__"] as Long
                logBeans.add(bean)
            }
            // Items with no contents insert nothing.
            if (logBeans.isNotEmpty()) {
                DatabaseUtil.insertByInfo(*logBeans.toTypedArray())
            }
        }
    }

}

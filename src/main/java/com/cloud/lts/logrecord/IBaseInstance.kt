/*
 * Declares what the SDK calls on its logging backend: clearing, writing and reporting logs,
 * posting string events and registering their listeners.
 */
package com.cloud.lts.logrecord

import com.cloud.lts.UserConfig
import com.cloud.lts.report.LogReportType

import java.util.HashMap

internal interface IBaseInstance {

    fun clearCachedData()

    fun <T> writeLog(label: HashMap<String, T>, contents: Array<Any>, userConfig: UserConfig)

    fun reportCachedLogs(userConfig: UserConfig?, type: LogReportType)

    fun <T> reportSpecifyLog(label: HashMap<String, T>, contents: Array<Any>, userConfig: UserConfig)

    fun postMessage(event: String)

    fun addListener(listener: Any)

}

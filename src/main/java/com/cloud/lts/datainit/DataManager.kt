/*
 * Counts failed requests in the shared GlobalInfo and throttles sending: at the tenth failure,
 * requests are locked and a coroutine on the IO dispatcher clears the count after a back-off that
 * doubles with each lock, up to a cap. It also formats the current GMT date and timestamp through
 * shared formatters, and a lazily built singleton gives every caller the same state.
 */
package com.cloud.lts.datainit

import com.cloud.lts.util.log.CommonLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.LazyThreadSafetyMode
import kotlin.math.min

/**
 * Data temporary storage
 */
data class DataManager(var globalInfo: GlobalInfo) {

    // Requests are locked once the fail count reaches 10
    val isRequestLocked: Boolean
        get() = globalInfo.requestFailCount >= 10

    /**
     * Counts a failed request; on the 10th failure, locks requests for an interval that doubles with each lock
     */
    @Synchronized
    fun requestFailed() {
        globalInfo.requestFailCount++
        if (globalInfo.requestFailCount == 10) {
            // The interval is read before requestLocked raises the lock count, so the first lock
            // lasts 1 minute, then 2, 4, 8, 16 and 32.
            val lockTime: Int = lockingTimeInterval()
            CommonLog.debug(
                TAG, "Request locked $lockTime minutes."
            )
            requestLocked()

            CoroutineScope(Dispatchers.IO).launch {
                // Converts minutes to milliseconds, e.g. 4 minutes becomes 240000 ms.
                delay(lockTime.toLong() * 1000 * 60)
                resetRequestFail()
            }
        }
    }

    // SimpleDateFormat is not thread-safe, so each shared formatter is used under its own lock.
    fun currentDay(): String {
        return synchronized(timeFormatterYmd) { timeFormatterYmd.format(Date()) }
    }

    fun currentTime(): String {
        return synchronized(timeFormatter) { timeFormatter.format(Date()) }
    }

    @Synchronized
    fun resetRequestFail() {
        CommonLog.debug(TAG, "Request unlock.")
        globalInfo.requestFailCount = 0
    }

    @Synchronized
    fun resetFailLocked() {
        globalInfo.failedLockedCount = 0
    }

    @Synchronized
    fun recordRequestTimestamp() {
        globalInfo.lastSendTimestamp = System.currentTimeMillis()
    }

    private fun lockingTimeInterval(): Int {
        // Shifts 1 left by the lock count: a count of 3 gives 8 minutes.
        return 1 shl globalInfo.failedLockedCount
    }

    @Synchronized
    private fun requestLocked() {
        globalInfo.failedLockedCount++
        globalInfo.failedLockedCount = min(globalInfo.failedLockedCount, 5)
    }

    companion object {
        private const val TAG = "DataManager"

        private val timeFormatterYmd: SimpleDateFormat = SimpleDateFormat("yyyyMMdd")
        /**
         * The literal 'Z' holds because both formatters are set to GMT below.
         */
        private val timeFormatter: SimpleDateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")

        init {
            timeFormatterYmd.timeZone = TimeZone.getTimeZone("GMT")
            timeFormatter.timeZone = TimeZone.getTimeZone("GMT")
        }

        private val instance: DataManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DataManager(GlobalInfo())
        }

        val singleInstance: DataManager
            get() = instance
    }
}

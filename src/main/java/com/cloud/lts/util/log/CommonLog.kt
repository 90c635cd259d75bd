package com.cloud.lts.util.log

/**
 * The SDK's own log lines, written through HiLog at its level.
 */
internal object CommonLog {
    fun debug(tag: String, msg: String) {
        HiLog.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        HiLog.i(tag, msg)
    }

    fun warning(tag: String, msg: String) {
        HiLog.w(tag, msg)
    }
}

/*
 * Backs HiLog with a minimum priority, a module name and an on/off flag, and writes each accepted
 * line to android.util.Log. The module name is used as the platform tag, and the caller's tag goes
 * inside the message. init may run many times, but only its first call prints the version banner.
 * Both println forms build one string and pass it to log, which writes it in pieces of at most
 * LOG_MAX_LENGTH characters.
 */
package com.cloud.lts.util.log

import android.util.Log

class LogAdapterImpl : LogAdapter {
    private var logEnabled = false
    private var mPriority = Log.INFO
    /**
     * Checked and set under the lock, so the banner below is printed only once even when init
     * calls race.
     */
    private var isInitAdapter = false
    private var moduleName: String? = null

    override fun init(priority: Int, moduleName: String?) {
        synchronized(this) {
            this.mPriority = priority
            this.moduleName = moduleName
            this.logEnabled = true

            // init info
            if (this.isInitAdapter) {
                return
            } else {
                this.isInitAdapter = true
            }
        }
        var breakline = System.getProperty("line.separator")
        if (breakline == null) {
            breakline = "\n"
        }
        val break40 = breakline + "=".repeat(40)
        val initInfo = StringBuilder()
        initInfo.append(break40).append(breakline).append(" ")
        // For moduleName lts this reads lts_1.0.26 followed by verName, between lines of 40 '='
        // signs.
        initInfo.append(this.getVersion()).append(break40)
        Log.i(moduleName, initInfo.toString())
    }

    private fun getVersion(): String {
        val version = StringBuilder()
        version.append(this.moduleName).append("_").append(SDK_VERSION).append(verName)
        return version.toString()
    }

    override fun isLoggable(priority: Int): Boolean {
        // Example: after init with Log.INFO, DEBUG is rejected and WARN passes. After disableLog,
        // every priority is rejected until init runs again.
        return logEnabled && priority >= this.mPriority
    }

    override fun disableLog() {
        synchronized(this) {
            this.logEnabled = false
        }
    }

    override fun println(priority: Int, tag: String?, msg: String?) {
        // Yields "tag => msg"; a null tag or msg appears as the text null.
        this.log(priority, this.moduleName, tag + " => " + msg)
    }

    override fun println(priority: Int, tag: String?, errorCode: String?, msg: String?) {
        // Yields "tag=> code|msg": a null tag becomes an empty string, and a null code or message
        // is written as null.
        val temp =  StringBuilder(tag ?: "").append("=> ").append(errorCode).append("|").append(msg)

        this.log(priority, this.moduleName, temp.toString())
    }

    // Logs the message in chunks of at most LOG_MAX_LENGTH characters
    private fun log(priority: Int, tag: String?, message: String) {
        val length = message.length
        // Ceiling division: 7000 characters gives 6999/3000+1 = 3 pieces, 0–3000, 3000–6000 and
        // 6000–7000. An empty message gives 0+1 = 1, so one empty line is still logged.
        val countOfSub = (length - 1) / LOG_MAX_LENGTH + 1
        var index = 0
        for (i in 0..<countOfSub) {
            val sub: String = if (length > index + LOG_MAX_LENGTH) {
                message.substring(index, index + LOG_MAX_LENGTH)
            } else {
                message.substring(index, length)
            }
            // Priorities without their own branch, such as VERBOSE, are written at info level.
            when (priority) {
                Log.DEBUG -> Log.d(tag, sub)
                Log.WARN -> Log.w(tag, sub)
                Log.ERROR -> Log.e(tag, sub)
                Log.INFO -> Log.i(tag, sub)
                else -> Log.i(tag, sub)
            }
            // The index advances only while text remains past this piece, so after the last piece
            // it never passes length.
            if (length > index + LOG_MAX_LENGTH) {
                index += LOG_MAX_LENGTH
            }
        }
    }

    companion object {
        private const val LOG_MAX_LENGTH = 3000

        private const val SDK_VERSION = "1.0.26"
        private val verName: String
            get() {
                return ""
            }
    }
}

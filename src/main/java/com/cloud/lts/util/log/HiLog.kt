/*
 * Routes the app's log calls through one shared LogAdapter that config creates on its first call
 * and reconfigures on later calls. Until config runs, every level check finds no adapter and each
 * call does nothing. Each level method asks the adapter whether its priority passes, then hands
 * the tag and message to one of the adapter's two println forms, which build the final line.
 */
package com.cloud.lts.util.log

import android.util.Log
import java.util.Locale

object HiLog {
    private var adapter: LogAdapter? = null

    @Synchronized
    fun config(priority: Int, moduleName: String?) {
        if (adapter == null) {
            adapter = LogAdapterImpl()
        }
        // init runs on every call, so a later config overwrites the priority and module name and
        // turns logging back on.
        adapter!!.init(priority, moduleName)

        // priority 1000 switches logging off
        if (priority == 1000) {
            adapter!!.disableLog()
        }
    }

    private val isDebugEnable: Boolean
        get() = adapter?.isLoggable(Log.DEBUG) ?: false

    private val isWarnEnable: Boolean
        get() = adapter?.isLoggable(Log.WARN) ?: false

    private val isInfoEnable: Boolean
        get() = adapter?.isLoggable(Log.INFO) ?: false

    private val isErrorEnable: Boolean
        get() = adapter?.isLoggable(Log.ERROR) ?: false

    fun d(tag: String?, msg: String?) {
        if (isDebugEnable && tag != null && msg != null) {
            adapter!!.println(Log.DEBUG, tag, msg)
        }
    }

    /**
     * Unlike the two-argument form, a null tag, code or message is still logged: the adapter
     * writes an empty tag, and the text null for the others.
     */
    fun d(tag: String?, errorCode: String?, msg: String?) {
        if (isDebugEnable) {
            adapter!!.println(Log.DEBUG, tag, errorCode, msg)
        }
    }

    fun i(tag: String?, msg: String?) {
        if (isInfoEnable && tag != null && msg != null) {
            // msg is written as it is, so a '%' in it is not taken for a format specifier.
            adapter!!.println(Log.INFO, tag, msg)
        }
    }

    fun i(tag: String?, errorCode: String?, msg: String?) {
        if (isInfoEnable) {
            adapter!!.println(Log.INFO, tag, errorCode, msg)
        }
    }

    /**
     * Kotlin prefers a non-vararg match, so a call with three Strings picks the errorCode overload
     * above. For example, i(tag, "%s", "x") logs x as the message and %s as the code. A msg whose
     * specifiers don't match args makes String.format throw to the caller.
     */
    fun i(tag: String?, msg: String?, vararg args: Any?) {
        if (isInfoEnable && tag != null && msg != null) {
            val formattedMsg = String.format(Locale.ROOT, msg, *args)
            adapter!!.println(Log.INFO, tag, formattedMsg)
        }
    }

    fun w(tag: String?, msg: String?) {
        if (isWarnEnable && tag != null && msg != null) {
            adapter!!.println(Log.WARN, tag, msg)
        }
    }

    fun w(tag: String?, errorCode: String?, msg: String?) {
        if (isWarnEnable) {
            adapter!!.println(Log.WARN, tag, errorCode, msg)
        }
    }

    fun e(tag: String?, msg: String?) {
        if (isErrorEnable && tag != null && msg != null) {
            adapter!!.println(Log.ERROR, tag, msg)
        }
    }

    fun e(tag: String?, errorCode: String?, msg: String?) {
        if (isErrorEnable) {
            adapter!!.println(Log.ERROR, tag, errorCode, msg)
        }
    }
}
